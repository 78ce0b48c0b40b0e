/*
 * Reports whether any line of /etc/hosts mentions "admob" in any letter case. The file is read
 * only on the first call, and the answer is cached for the life of the process.
 */
package berserker.android.util;

import java.io.BufferedReader;
import java.io.FileReader;

public class AdMobHostsChecker {

    private static Boolean cachedResult = null;
    private static Object lock = new Object();

    public static boolean hasAdMobHost() {
        // The shared lock makes concurrent first callers wait, so the file is read only once.
        synchronized (lock) {
            if (cachedResult == null) {
                // The cache is set to false before reading, so a missing or unreadable file yields
                // a cached false and is never read again.
                cachedResult = false;

                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(new FileReader("/etc/hosts"));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Matches the substring anywhere on the line, including in comments, so "#
                        // AdMob" counts.
                        if (line.toLowerCase().contains("admob")) {
                            cachedResult = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return cachedResult;
        }
    }

}
