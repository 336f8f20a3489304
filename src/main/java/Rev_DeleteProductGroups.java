/*
 * Logs into the pricing portal in a local Chrome and opens the product group page. For each
 * dropdown entry whose text contains _17-, it selects the entry, loads it with Go and calls delete
 * to remove its zones. delete shares the driver with main and works on the page main has just
 * loaded. Fixed sleeps pace every step, and the finally block quits the browser if it was created.
 */
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.Select;

public class Rev_DeleteProductGroups {

	public static void main(String[] args) throws InterruptedException {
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
			driver.navigate().to("https://portal.pricing.example/2017.11.0.28532/ScenarioPlanning/PGM/#!/productgroup");
			//ProductGroup tab
			Thread.sleep(8000);
			
			Select ss=new Select(driver.findElement(By.xpath(".//*[@id='productGroupDrp']")));
			int total_count=ss.getOptions().size();
			System.out.println(total_count);
			String optiontext = null;
			for(int k=0;k<total_count;k++)
			{			
				optiontext=ss.getOptions().get(k).getText();
				// Only names containing _17- are processed; for example, an option reading
				// Dairy_17-03 is selected and one reading Dairy is skipped.
				if(optiontext.contains("_17-"))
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
	 * Each call removes the first Remove Product Group Zone link and recurses, so the next call
	 * sees the new first link. Recursion ends when that link is hidden, or when finding it,
	 * clicking or sleeping throws.
	 */
	private static void delete(WebDriver driver) throws InterruptedException {
		try
		{			 
			WebElement deleteelement = driver.findElement(By.xpath("(//a[@title='Remove Product Group Zone'])[1]"));
			if(deleteelement.isDisplayed())
			{
				Actions action1 = new Actions(driver);
				
				action1.moveToElement(deleteelement).build().perform();
				Thread.sleep(1000);
				deleteelement.click();	
				Thread.sleep(1000);
				// The OK button is searched for only after the remove click and a one-second
				// pause.
				WebElement deletepopupelement = driver.findElement(By.xpath("//following::button[text()='OK']"));
				deletepopupelement.click();	
				Thread.sleep(4000);
				delete(driver);
			}			

		}catch(Exception e)
		{
			// no further zone to delete
		}

	}

}
