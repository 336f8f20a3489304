package teltelor.http;

import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Post method that always reports following redirects and ignores
 * changes to that setting.
 */

public class ModifiedPostMethod extends PostMethod {

	 public ModifiedPostMethod() {
		 super();	        
	    }

	    public ModifiedPostMethod(String uri) {
	        super(uri);
	    }
	    
	    /**
	     * Empty, so the inherited setting keeps whatever value the superclass constructor gave it.
	     */
	    public void setFollowRedirects(boolean followRedirects) {
	    }

	    public boolean getFollowRedirects() {
	        return true;
	    }
}
