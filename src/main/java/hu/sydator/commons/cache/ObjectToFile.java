package hu.sydator.commons.cache;

import android.content.Context;

import hu.sydator.commons.logging.L;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Utility to write and restore objects to/from a file
 * [!] The objects used has to be serializable!
 * 
 * usage: 
 * 	ObjectToFile.write(getApplicationContext(), object, "file-name");
 *  ObjectToFile.read(getApplicationContext(), "file-name");
 *  ....
 *   
 */

public class ObjectToFile {

	/**
	 * Writing the Object instance to a file
	 * [!] The object has to be serializable!
	 * 
	 * @param context
	 * @param object
	 * @param fileName
	 * @return true on success, false otherwise
	 */
	public static boolean write(Context context, Object object, String fileName){
		// Null is refused with false, and any existing file is left untouched.
		if(object == null){
			return false;
		}

		ObjectOutputStream os = null;
		FileOutputStream fos = null;

		try {
			// MODE_PRIVATE overwrites any earlier file of this name in the app's private storage.
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fos);
			os.writeObject(object);
			os.flush();
			// Asks the OS to push the written bytes to storage before reporting success.
			fos.getFD().sync();
			return true;
		}catch(Exception e){
			L.e(e);
			// clear the file if error occurred!
			delete(context, fileName);
		}finally{
			try{
				// Close failures are ignored so they never change the returned result.
				if(os != null){
					os.close();
				}
			}catch(IOException e){ }
			try{
				if(fos != null){
					fos.close();
				}
			}catch(IOException e){ }
		}
		return false;
	}

	/**
	 * Reading the object from the file
	 * It might be null, so use it with care!
	 * 
	 * @param context
	 * @param fileName
	 * @return null or object instance if reading was successful
	 */
	public static Object read(Context context, String fileName){
		Object result = null;
		ObjectInputStream is = null;
		FileInputStream fis = null;

		try {
			fis = context.openFileInput(fileName);
			is = new ObjectInputStream(fis);
			result = is.readObject();
		}catch(FileNotFoundException e) {
			L.i("ObjectToFile: File not found: " + fileName);
		}catch(Exception e){
			L.e(e);
			// clear the file if error occurred!
			ObjectToFile.delete(context, fileName);
		}finally{
			try{
				if(is != null){
					is.close();
				}
			}catch(IOException e){ }
			try{
				if(fis != null){
					fis.close();
				}
			}catch(IOException e){ }
		}
		return result;
	}

	/**
	 * Delete the specific file
	 * 
	 * @param context
	 * @param fileName
	 * @return true on success, false otherwise
	 */
	public static boolean delete(Context context, String fileName){
		return context.deleteFile(fileName);
	}

	/**
	 * Checks if file exists
	 *
	 * @param context
	 * @param fileName
	 * @return true if exists, false otherwise
	 */
	public static boolean exists(Context context, String fileName){
		// Any failure to open, including a missing file, counts as not existing.
		try {
			FileInputStream fis = context.openFileInput(fileName);
			fis.close();
			return true;
		} catch (Exception e) {
			return false;
		}

	}
}
