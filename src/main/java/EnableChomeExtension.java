/*
 * Uploads a local executable to Sauce Labs storage over the REST API, then opens a remote Chrome
 * session. The session's capabilities ask the service to run that stored file first and to load a
 * packed extension. The session visits two pages with a fixed pause between them and quits in a
 * finally block once it exists.
 */
import com.saucelabs.saucerest.SauceREST;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class EnableChomeExtension {
	
	public static final String SAUCE_USERNAME = "demo-user";
    public static final String SAUCE_ACCESS_KEY = "YOUR_SAUCE_ACCESS_KEY";
    /**
     * The user name and key are carried in the user-info part of the hub URL that the remote
     * driver connects to.
     */
    public static final String SAUCE_URL = "https://" + SAUCE_USERNAME + ":" + SAUCE_ACCESS_KEY + "@ondemand.saucelabs.com:443/wd/hub";
    static String SAUCE_PRERUN = "C:\\PricingApp-Automation\\autoITScripts\\EnableExtensionSuperCopy.exe";

	static DesiredCapabilities capabilities;
	
	
	DesiredCapabilities desiredCapability ;
	static RemoteWebDriver browser;
	SauceREST api;
    Boolean passed = true;

	public static void main(String[] args) throws InterruptedException, IOException {
		File prerunFile = new File(SAUCE_PRERUN);
		SauceREST api = new SauceREST(SAUCE_USERNAME, SAUCE_ACCESS_KEY);
		api.uploadFile(prerunFile);
		// the uploaded executable is run from sauce storage before the session starts
		HashMap<String, String> prerunParams = new HashMap<String, String>();
		// Only the file's name goes after the storage prefix, not its local path; for the path
		// above this is EnableExtensionSuperCopy.exe.
		prerunParams.put("executable", "sauce-storage:" + prerunFile.getName());
		prerunParams.put("background", "false");
		capabilities = DesiredCapabilities.chrome();
		capabilities.setCapability("name", "Anything");
		// System.getenv returns null when BUILD_TAG is not set in the environment.
		capabilities.setCapability("build", System.getenv("BUILD_TAG"));
		capabilities.setCapability("platform", "Windows 10");
		capabilities.setCapability("version", "latest"); 
		capabilities.setCapability("prerun", prerunParams);
		ChromeOptions options;
		options = new ChromeOptions();
		options.addExtensions(new File("C:\\TestKit\\extension_2_6.crx"));
        // The extension is sent inside the capabilities under the chromeOptions key, next to the
        // prerun map.
        capabilities.setCapability("chromeOptions", options);   
		browser = new RemoteWebDriver(new URL(SAUCE_URL), capabilities);
		try {
			browser.get("http://www.google.com");
			Thread.sleep(3000);
			browser.get("http://www.vendor.example/");
			System.out.println("title of page is: " + browser.getTitle());
		} finally {
			browser.quit();
		}

	}
		

}
