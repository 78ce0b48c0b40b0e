/*
 * Static helpers for strings, streams and threads, most of which treat null as ordinary input
 * instead of throwing. joinPath and nullToEmpty build on isEmpty, and copyStreamToFile uses
 * FileUtils to remove its target first.
 */
package berserker.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

    public static String getClassName(Class clazz) {
        return clazz.getName();
    }
	
    /**
     * Inserts a slash only when left lacks one. ("a","b") and ("a/","b") both give "a/b", ("","b")
     * gives "b", and ("a",null) gives "a". A leading slash on right is kept, so ("a","/b") gives
     * "a//b".
     */
    public static String joinPath(String left, String right) {
    	String result = null;

    	if (!StringUtils.isEmpty(right)) {
    		if (StringUtils.isEmpty(left)) {
    			result = right;
    		} else {
    			result = left.endsWith("/") ? left + right : left + "/" + right; 
    		}
    	} else {
    		result = left;
    	}
    	return result;
    }	
    
    public static void closeQuietly(final InputStream inStream) {
    	if (inStream != null) {
    	    try {
    	    	inStream.close();
    	        
    	    } catch (Exception e) {
    	    }
    	}    	
    }
    

    public static void copyStreamToFile(final InputStream inStream, final String outFileName, final byte[] buffer) throws IOException {
    	// The caller's buffer sets the chunk size, and the caller keeps ownership of inStream,
    	// which is not closed here. The loop ends when read returns -1 at end of stream, and also
    	// when it returns 0.
    	FileUtils.deleteIfExists(outFileName);    	
    	FileOutputStream outStream = new FileOutputStream(outFileName);    	
    	try {
    		int n;
    		while ((n = inStream.read(buffer)) > 0) {
    			outStream.write(buffer, 0, n);
    		}
    		outStream.flush();
    	} finally {
    		outStream.close();
    	}
    }	
    
    public static boolean isEqual(Object a, Object b) {
        boolean result = false;

        // Two nulls count as equal, and null against non-null does not. Otherwise the result is
        // a.equals(b).
        if (a == null) {
            if (b == null) {
                result = true;
            }
        } else {
            if (b != null) {
                result = a.equals(b);
            }
        }
        return result;
    }
    
    public static boolean isEmpty(String value) {
        return null == value || value.length() == 0;
    }
	
    public static boolean joinQuietly(Thread thread) {
        boolean result = false;
        try {
            // Returns false if the wait is interrupted or thread is null. Catching
            // InterruptedException leaves the interrupt flag cleared.
            thread.join();
            result = true;
        } catch (Exception e) {
        }
        return result;
    }
    
    public static String nullToEmpty(String value) {
        // Both null and "" give "".
        return isEmpty(value) ? "" : value;
    }
    
    public static String toLowerCase(String value) {
        return value != null ? value.toLowerCase() : null;
    }
    
    public static String toUpperCase(String value) {
        return value != null ? value.toUpperCase() : null;
    }
}
