/*
 * Starts Internet Explorer through Selenium, opens the page given in main and maximizes the window
 * after a one-second pause.
 */
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;

public class zoominAutomation {

	 public static void main(String[] args) throws InterruptedException {  

	  WebDriver driver = null;  
	  String driverpath = "C:\\Workspace\\Main\\QA\\TestSuite\\dist\\3rdparty\\";
	  String URL = "https:test.user:PASSWORD@portal.example"; 
	  IE(driver, driverpath, URL);
	  
	} 
	 static void IE(WebDriver driver, String driverpath, String webpage) throws InterruptedException {
			System.out.println("*******************");
			System.out.println("launching IE browser");

			System.setProperty("webdriver.ie.driver", driverpath+"IEDriverServer.exe");

			// Assigned only to the parameter, so the null driver variable in main is not changed.
			driver = new InternetExplorerDriver();
			driver.navigate().to(webpage);
			Thread.sleep(1000);
			driver.manage().window().maximize();

			}
	/**
	 * Every call throws an Error.
	 */
	static void Chrome(WebDriver driver, String url) { 
		throw new Error("Unresolved compilation problem: \n\tURL cannot be resolved to a variable\n");
	}
}
