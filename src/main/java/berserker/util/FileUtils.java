/*
 * Static helpers that read, write, create and delete files by path. readFile and writeFile throw
 * IOException. Most other helpers swallow errors and return false instead. deleteRecursively walks
 * a directory tree depth-first and removes children before their parent.
 */
package berserker.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public abstract class FileUtils {
	
	public static String readFile( String file ) throws IOException {
		// Every line, including the last one, gets the platform separator appended. On Unix,
		// "a\nb" with no trailing newline reads as "a\nb\n", and "\r\n" endings are replaced.
		final String SEP = System.getProperty("line.separator");
		BufferedReader reader = new BufferedReader( new FileReader (file), 1024 );
		String           line = null;
		StringBuffer  buffer = new StringBuffer();

		try {
			while( (line = reader.readLine()) != null ) {
				buffer.append(line).append(SEP);
			}
		} finally {
			reader.close();
		}
		return buffer.toString();
	}
	
	public static void writeFile( String file, String content ) throws IOException {
		// FileWriter truncates an existing file and uses the platform default charset.
		BufferedWriter out = new BufferedWriter(new FileWriter(new File(file)));
		try {
			out.write(content);
		} finally {
			out.close();
		}
	}
	
	/**
	 * Returns false for a null or missing path without touching anything.
	 */
	public static boolean deleteRecursively(File path) {
        boolean result = false;
        if (path != null && path.exists()) {
            result = deleteNode(path);
        }
        return result;
    }

    private static boolean deleteNode(File path) {
        boolean deleted = false;
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            // listFiles returns null when the directory cannot be listed, and the walk then stops
            // with false.
            if (children == null) {
                return deleted;
            }
            for (File child : children) {
                // Stops at the first failure, so some children may already be gone while the rest
                // and the parent remain.
                if (!deleteNode(child)) {
                    return deleted;
                }
            }
        }
        deleted = path.delete();
        return deleted;
    }
    
    public static boolean makeDirs(String path) {
        boolean result = false;
        try {
            File dirs = new File(path);
            if (dirs.exists()) {
                result = true;
            } else {
                // mkdirs also creates missing parents. The exists check above returns true even
                // when the path is an ordinary file.
                result = dirs.mkdirs();
            }
        } catch (Exception e) {
        }
        return result;
    }
    
    public static boolean writeFileQuietly(String path, String text) {
        boolean result = false;
        try {
            writeFile(path, text);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }
    
    public static boolean touchFile(String path) {
        // Writing empty content truncates an existing file to zero length, rather than only
        // updating its timestamp.
        return writeFileQuietly(path, "");
    }
    
    public static boolean renameFile(String src, String dst) {
        return new File(src).renameTo(new File(dst));
    }
    
    public static boolean deleteIfExists(String path) {
        File file = new File( path );
        // A missing file counts as success.
        return file.exists() ? file.delete() : true;
    }
 
    public static boolean deleteFile(String path) {
        return new File( path) .delete( );
    }
    
    public static boolean deleteTree(String path) {
        return deleteRecursively(new File(path));
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }
    
    public static boolean isDirectory(String path) {
        File file = new File(path);
        return file.exists() ? file.isDirectory() : false;
    }
    
    public static String removeExtension(String filePath) {
        if (filePath == null) {
            return null;
        }
        // Cuts at the last dot anywhere in the path. For example, "a/b.tar.gz" gives "a/b.tar",
        // and "dir.d/file" gives "dir".
        int extensionPos = filePath.lastIndexOf('.');
        if (extensionPos == -1) {
            return filePath;
        } else {
            return filePath.substring(0, extensionPos);
        }
    }

}
