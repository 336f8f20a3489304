/*
 * Opens a public slider demo page in Firefox, switches into its demo iframe, drags the slider
 * handle and quits.
 */
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.interactions.Actions;

public class slidercheck {

	public static void main(String[] args) {

		String driverpath = "D:\\SeleniumProjects\\alldrivers\\";
		System.out.println("launching firefox browser");
		System.setProperty("webdriver.gecko.driver", driverpath + "geckodriver.exe");
		WebDriver driver = new FirefoxDriver();
		driver.get("http://jqueryui.com/slider/");
		WebElement framecontainer = driver.findElement(By.xpath("//iframe[@class='demo-frame']"));
		// The slider lives inside the iframe, so its lookup works only after this switch.
		driver.switchTo().frame(framecontainer);
		System.out.println("switched");

		WebElement slider = driver.findElement(By.xpath("//div[@id='slider']/span"));
		Actions actobj = new Actions(driver);
		actobj.clickAndHold(slider);
		// Both queued steps, the press on the handle and the 40-pixel move to the right, run
		// together in one perform.
		actobj.moveByOffset(40, 0).build().perform();		
		driver.quit();


	}

}
