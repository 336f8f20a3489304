/*
 * Starts a local Chrome with a packed extension and runs an external program while the browser is
 * open. It then loads one page and quits after a ten-second pause.
 */
import java.io.File;
import java.io.IOException;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;

public class SeleniumwithExtension {

	public static void main(String[] args) throws InterruptedException {
		
		WebDriver driver=null;		
		try
		{	
			String driverpath="C:\\TestKit\\";
			String URL = "http://www.google.com";
			System.setProperty("webdriver.chrome.driver", driverpath+"chromedriver.exe");
			ChromeOptions options = new ChromeOptions();
			options.addExtensions(new File("C:\\TestKit\\extension_2_6.crx"));
			options.addArguments("--disable-infobars");
			options.addArguments("--disable-confirmation");
			options.addArguments("--enable--");
			DesiredCapabilities capabilities = new DesiredCapabilities();
			// The options reach ChromeDriver wrapped in capabilities under the chromeOptions key
			// rather than being passed directly.
			capabilities.setCapability("chromeOptions", options);
			driver = new ChromeDriver(capabilities);	
			driver.manage().window().maximize();
			String winHandleBefore = driver.getWindowHandle();
			System.out.println(winHandleBefore);
			try {
				// exec only launches the program and returns at once, so the page load below can
				// start before the program finishes. A launch failure is printed and the run goes
				// on.
				Runtime.getRuntime().exec("C:\\PricingApp-Automation\\autoITScripts\\EnableExtension.exe");		
				} catch (IOException e1) {
				e1.printStackTrace();
				}
			driver.navigate().to(URL);	
			// Keeps the browser open for ten seconds before finally quits it.
			Thread.sleep(10000);
			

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
