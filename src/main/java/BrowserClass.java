/*
 * Sets the geckodriver path as a system property, then starts one Firefox session and leaves it
 * open.
 */
import org.openqa.selenium.firefox.FirefoxDriver;

public class BrowserClass {

	public static void main(String[] args) {

		String driverpath = "D:\\SeleniumProjects\\alldrivers\\";
		System.out.println("launching firefox browser");
		System.setProperty("webdriver.gecko.driver", driverpath + "geckodriver.exe");
		new FirefoxDriver();
	}

}
