/*
 * Registers the running application as a static instance in onCreate and then copies the bundled
 * configure.json asset into a folder under external storage. The copy runs on every process start
 * and overwrites any earlier copy. getInstance returns null until onCreate has run.
 */
package cn.com.brivitra.tools;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BaseApplication extends Application{
	/**
	 * The same name is used for the asset that is read and for the file that is written.
	 */
	public static final String CONFIG_NAME ="configure.json";
	private static BaseApplication baseApplicationInstance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The instance is stored before the copy, so getInstance works even if the copy fails.
		BaseApplication.baseApplicationInstance = this;
		//加载离线地图配置文件
		pushConfigFile();
	}
	
	public void initEngineManager(Context context){
		
	}
	
	public static BaseApplication getInstance() {
		return baseApplicationInstance;
	}
	
	/**
	 * 将配置文件拷贝到sdcard目录中
	 */
	private void pushConfigFile() {
		File sdDir = null;
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		File configDir = null;
		File configFile = null;
		try {
			sdDir = Environment.getExternalStorageDirectory();
			inputStream = getAssets().open(CONFIG_NAME);
			configDir = new File(sdDir,File.separator+"Palmap"+File.separator);
			if(!configDir.exists())
				configDir.mkdir();
			configFile = new File(configDir, CONFIG_NAME);
			// FileOutputStream truncates an existing file, so each start replaces the earlier
			// copy.
			fileOutputStream = new FileOutputStream(configFile);
			byte[] b = new byte[1024];
			int len;
			// Copies in chunks of at most 1024 bytes until read returns -1, and writes only the
			// len bytes read each time.
			while ((len = inputStream.read(b)) != -1) {
				fileOutputStream.write(b, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The streams are closed whether or not the copy succeeded.
			try {
				if (inputStream != null)
					inputStream.close();
				if (fileOutputStream != null)
					fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
