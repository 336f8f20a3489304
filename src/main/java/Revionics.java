/*
 * Logs into the pricing portal in a local Chrome and opens the product group page and its advanced
 * search panel. It then finds the iframe holding the filter editor by trying each frame in turn.
 * With the driver left inside that frame, it clicks two filter links and finally clicks the Unit
 * Impact item through JavaScript. The browser is quit in the finally block.
 */
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

public class Revionics {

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
			Thread.sleep(5000);
			driver.navigate().to("https://portal.pricing.example/2017.11.0.28532/ScenarioPlanning/PGM/#!/productgroup");
			Thread.sleep(5000);
			element = driver.findElement(By.xpath("//*[@id='filters-collapse']//a[contains(.,'Advanced Search')]"));
			element.click();
			Thread.sleep(5000);
			// look through the frames until the filter link is found; stay in that frame
			int size = driver.findElements(By.tagName("iframe")).size();
			WebElement found=null;
			// With size frames, the loop tries indices 0 to size. The last index has no frame, so
			// the switch throws, is caught and found stays null. For two frames with the link in
			// frame 1, frame 0 fails and the driver returns to the page, then frame 1 succeeds and
			// the loop breaks while still inside frame 1.
			for(int i=0;i<=size;i++)
			{
				 try
				  {				     
				      driver.switchTo().frame(i);
				      found = driver.findElement(By.xpath(".//*[@id='ctl00_MainContent_RadFilter1_ctl01__0']/div/div[3]/a[1]"));				      					  
				      				     
				    }
				  catch(Exception e)
				    {
				      //do nothing
				    }
				  if(found!=null)
					  break;
				  
				  // Returning to the top document is needed because frame(i) picks a frame by
				  // index within the current context.
				  driver.switchTo().defaultContent();
			}
			
			Thread.sleep(8000);
			// If no frame held the link, the driver is back on the top page and this lookup
			// throws, ending the run.
			element = driver.findElement(By.xpath(".//*[@id='ctl00_MainContent_RadFilter1_ctl01__0']/div/div[3]/a[1]"));
			element.click();
			Thread.sleep(5000);
			element = driver.findElement(By.xpath("//*[@id='ctl00_MainContent_RadFilter1_ctl01_ctl08__0_0']//div[2]/a[1]"));
			element.click();
			Thread.sleep(5000);
			element = driver.findElement(By.xpath("//span[normalize-space(text())='Unit Impact']"));
			JavascriptExecutor js = (JavascriptExecutor) driver;
			// The click is run as a script on the element, not as a pointer click.
			js.executeScript("arguments[0].click();", element);
			
		}		
		finally
		{		
			if (driver!=null)
			{
				driver.quit() ;
			}
		}

	}

}
