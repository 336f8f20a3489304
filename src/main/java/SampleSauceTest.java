/*
 * Opens a remote Chrome session on Sauce Labs with a packed extension in its capabilities and
 * starts a local PowerShell script. It then loads a test page and prints the page title before
 * quitting in a finally block.
 */
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class SampleSauceTest {

	public static final String USERNAME = "demo-user";
    public static final String ACCESS_KEY = "YOUR_SAUCE_ACCESS_KEY";
    public static final String URL = "https://" + USERNAME + ":" + ACCESS_KEY + "@ondemand.saucelabs.com:443/wd/hub";
	
	public static void main(String[] args) throws MalformedURLException {
	 
		JSONObject obj = new JSONObject();
		try {
			obj.put("executable", "https://downloads.example/mycode/archive/master.zip");
			obj.put("background", "false");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		 ChromeOptions options;
	        
	        options = new ChromeOptions();
			options.addExtensions(new File("C:\\TestKit\\extension_2_6.crx"));

		DesiredCapabilities caps = DesiredCapabilities.chrome();
		
		caps.setCapability("platform", "Windows 10");
		caps.setCapability("version", "latest");
		// The extension reaches the remote browser inside the capabilities under the chromeOptions
		// key.
		caps.setCapability("chromeOptions", options);   
		WebDriver driver = new RemoteWebDriver(new URL(URL), caps);
		
		try {
			String[] command = { "PowerShell.exe", "/C", "Start", "C:\\Users\\tester\\Desktop\\scripts\\GetFileDownload.ps1"};
			// Runtime.exec starts the script on the machine running this program, not on the
			// remote browser, and does not wait for it to finish. An IOException from the launch
			// is ignored.
			Runtime.getRuntime().exec(command);
		} catch (IOException e) {
		}
		
		 
		try {
			driver.get("https://saucelabs.com/test/guinea-pig");

			System.out.println("title of page is: " + driver.getTitle());
		} finally {
			driver.quit();
		}
	}

}
