/*
 * Uploads each regular file in the AutoITScripts folder under the working directory to Sauce Labs
 * storage. Start times and failures are collected in one text buffer. After the loop, the buffer
 * and a completion time are appended to status.log.
 */
import com.saucelabs.saucerest.SauceREST;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;

public class UploadFileUsingRest {

	public static String current_Dir=System.getProperty("user.dir");
	/**
	 * Paths come from user.dir. If it is /work, this is /work/src/AutoITScripts and the log file
	 * is /work/src/logs/status.log.
	 */
	public static String extn_Dir=current_Dir + File.separator + "src" + File.separator + "AutoITScripts";
	public static String logs_Dir=current_Dir + File.separator + "src" + File.separator + "logs";
	public static String logfile_path=logs_Dir + File.separator + "status.log";
	public static final String SAUCE_USERNAME = "sso-demo-uploader";
    public static final String SAUCE_ACCESS_KEY = "YOUR_SAUCE_ACCESS_KEY";
    public static final String SAUCE_URL = "https://" + SAUCE_USERNAME + ":" + SAUCE_ACCESS_KEY + "@ondemand.saucelabs.com:443/wd/hub";
    public static String log_text = "\n ------------------------------------";
    static BufferedWriter output = null;
	

	SauceREST api;
    Boolean passed = true;

	public static void main(String[] args) throws IOException {
		System.out.println(extn_Dir);
		File folder = new File(extn_Dir);
		// listFiles returns null when the folder is missing; then nothing is uploaded.
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles == null) listOfFiles = new File[0];

		for (int i = 0; i < listOfFiles.length; i++) 
		{
			// Only regular files are uploaded; subfolders are printed but not entered.
			if (listOfFiles[i].isFile()) 
			{
				System.out.println("File " + listOfFiles[i].getName());
				String SAUCE_PRERUN = extn_Dir+File.separator+listOfFiles[i].getName();
				File prerunFile = new File(SAUCE_PRERUN);
				SauceREST api = new SauceREST(SAUCE_USERNAME, SAUCE_ACCESS_KEY);
				log_text = log_text + "\n Uploading started at :" + LocalDateTime.now() ;
				// An IOException is written into the log text and the loop moves on to the next
				// file. Other exceptions stop the run before the log is written.
				try {api.uploadFile(prerunFile);}
				catch(IOException e) 
				{
					log_text = log_text + "\n File upload failed due to ";
					log_text = log_text + e;
					log_text = log_text + "\n" + e.getMessage();
				}				
				
			}
			else if (listOfFiles[i].isDirectory()) 
			{
				System.out.println("Directory " + listOfFiles[i].getName());
			}
		}
		log_text = log_text + "\n Uploading Completed at :" + LocalDateTime.now();
			// The true flag appends to the existing log. If the logs folder is missing, the writer
			// cannot be opened and main throws.
			FileWriter file = new FileWriter(logfile_path,true);
			BufferedWriter bw = new BufferedWriter(file);
			bw.write(log_text);
			bw.close();
	}

}
