/*
 * Opens a remote Chrome session on Sauce Labs with a packed extension and a prerun entry, loads a
 * file upload test page, prints its title and quits.
 */
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class SampleSauceTest2 {

	public static final String USERNAME = "demo-user";
    public static final String ACCESS_KEY = "YOUR_SAUCE_ACCESS_KEY";
    public static final String URL = "https://" + USERNAME + ":" + ACCESS_KEY + "@ondemand.saucelabs.com:443/wd/hub";
	
	public static void main(String[] args) throws MalformedURLException, InterruptedException {
	 
				
		String SAUCE_PRERUN = "https://downloads.example/mycode/blob/master/addExtension.exe?raw=true";
		
		 ChromeOptions options;
	        options = new ChromeOptions();
			options.addExtensions(new File("C:\\TestKit\\extension_2_6.crx"));

		DesiredCapabilities caps = DesiredCapabilities.chrome();
		
		caps.setCapability("platform", "Windows 10");
		caps.setCapability("version", "latest");
		caps.setCapability("name", "Remote File Upload using Selenium 2's FileDetectors");
		// Here prerun is a single string holding a download address rather than a map of settings.
		caps.setCapability("prerun",SAUCE_PRERUN);
		caps.setCapability("chromeOptions", options);   
		// The hub URL carries the user name and key, so the session is created under that account.
		WebDriver driver = new RemoteWebDriver(new URL(URL), caps);
		driver.get("http://sl-test.herokuapp.com/guinea_pig/file_upload");

		System.out.println("title of page is: " + driver.getTitle());

		// quit is reached only if get and getTitle return without throwing.
		driver.quit();
	}

}
