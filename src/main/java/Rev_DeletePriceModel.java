/*
 * Logs into the pricing portal in a local Chrome and opens the price model page. For each dropdown
 * entry whose text contains auto_, it selects the entry, loads it with Go and calls delete to
 * remove matching entries one after another. main and delete share only the driver, and delete
 * works on whatever page main has left open. Fixed Thread.sleep pauses pace every step, and the
 * browser is quit in the finally block.
 */
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.Select;

public class Rev_DeletePriceModel {

	public static void main(String[] args) throws InterruptedException {
		// Starts as null so the finally block can tell whether ChromeDriver was ever created.
		WebDriver driver=null;		
		try
		{	
			String driverpath="C:\\PricingApp\\Main\\QA\\TestKit\\dist\\3rdparty\\";
			String URL = "https://portal.pricing.example";
			System.setProperty("webdriver.chrome.driver", driverpath+"chromedriver.exe");
			ChromeOptions options = new ChromeOptions();
			options.addArguments("--disable-infobars");
			options.addArguments("--disable-confirmation");
			driver = new ChromeDriver(options);
			driver.manage().window().maximize();
			String winHandleBefore = driver.getWindowHandle();
			System.out.println(winHandleBefore);
			JavascriptExecutor js = (JavascriptExecutor) driver;
			driver.navigate().to(URL);	
			Thread.sleep(5000);
			WebElement element = driver.findElement(By.xpath("//*[@id='UserName']"));
			element.sendKeys("superadmin");
			element = driver.findElement(By.xpath("//*[@id='Password']"));
			element.sendKeys("YOUR_PASSWORD");
			element = driver.findElement(By.xpath("//button[@value='Login']"));
			element.click();
			Thread.sleep(5000);
			element = driver.findElement(By.xpath("//ul[@id=\"accountSelector\"]//span[contains(normalize-space(text()),'QA_DemoGM')]"));
			element.click();
			Thread.sleep(5000);
			element = driver.findElement(By.xpath("//span[text()='LCPO Portal']"));
			element.click();
			Thread.sleep(8000);
			driver.navigate().to("https://portal.pricing.example/2017.11.0.28570/ScenarioPlanning/PM/#!/pricemodel");
			Thread.sleep(8000);
			
			Select ss=new Select(driver.findElement(By.xpath(".//*[@id='productGroupDrp']")));
			// The option count is read once. With options All, auto_a and Other, the loop runs k =
			// 0 to 2 and only k = 1 passes the auto_ test.
			int total_count=ss.getOptions().size();
			System.out.println(total_count);
			String optiontext = null;
			for(int k=0;k<total_count;k++)
			{			
				optiontext=ss.getOptions().get(k).getText();
				if(optiontext.contains("auto_"))
				{
					ss.selectByIndex(k);
					WebElement gobtn = driver.findElement(By.xpath("//button[contains(text(),'Go')]"));
					Actions action = new Actions(driver);
					action.moveToElement(gobtn).build().perform();
					Thread.sleep(8000);
					gobtn.click();
					Thread.sleep(5000);
					delete(driver);
					System.out.println("deleteed : "+k);
				}
				
			}
			
		}		
		finally
		{		
			if (driver!=null)
			{
				driver.quit() ;
			}
		}
	}

	/**
	 * Removes one matching entry per call and then calls itself, so n deletions nest n calls deep.
	 * It stops when the link at the fixed absolute path no longer reads auto_, or when the lookup,
	 * the clicks or the sleeps throw any exception.
	 */
	private static void delete(WebDriver driver) throws InterruptedException {
		try
		{			 
			// The absolute path ties the lookup to the exact page layout; if nothing matches,
			// findElement throws and the recursion ends.
			WebElement deleteelement = driver.findElement(By.xpath(".//*[@id='wrapper']/section/div/div/div[2]/div/div[3]/div/div/div[2]/div/div[1]/div[4]/div[3]/div/div[4]/div[2]/a"));
			if(deleteelement.getText().contains("auto_"))
			{
				Actions action1 = new Actions(driver);
				action1.moveToElement(deleteelement).build().perform();
				Thread.sleep(1000);
				deleteelement.click();	
				Thread.sleep(1000);
				WebElement deletepopupelement = driver.findElement(By.xpath("//following::button[text()='OK']"));
				deletepopupelement.click();	
				Thread.sleep(4000);
				delete(driver);
			}			

		}catch(Exception e)
		{
			// no further entry to delete
		}

	}

}
