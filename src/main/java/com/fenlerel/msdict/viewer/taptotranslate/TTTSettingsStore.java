/*
 * Keeps tap-to-translate settings in a lazily created process-wide instance that init loads once;
 * getInstance returns null until init has run. Setters change memory and, when asked, persist all
 * three fields. Persisting writes them in a fixed order through an AES cipher stream to an
 * app-private file and to a file under every data directory. Loading takes the first
 * data-directory file that decodes fully, falls back to defaults when none does, and resets a
 * dictionary package that no longer has a receiver.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.util.Log;

import com.fenlerel.msdict.storage.StorageUtils;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Process-wide holder for tap-to-translate settings: the enabled flag, the dictionary package
 * that handles clips and the prompt type. The settings are stored as an AES-encrypted file in
 * every data directory.
 */
public class TTTSettingsStore {
	/**
	 * volatile makes the double-checked creation in init publish a fully loaded instance to other
	 * threads.
	 */
	private static volatile TTTSettingsStore instance = null;
	private boolean enabled;
	/**
	 * The string "null" stands for no value because writeUTF cannot write a Java null; the getters
	 * turn it back into null.
	 */
	private String dictPackage = "null";
	private String promptType;
	private SecretKeySpec key;
	private Cipher cipher;
	private String storageSuffix;
	
	private TTTSettingsStore() {

	}
	
	/**
	 * Only the first call's context is used to load settings; later calls return immediately.
	 */
	public static void init(Context context) {
		if (instance == null) {
			synchronized (TTTSettingsStore.class) {
				if (instance == null) {
					instance = new TTTSettingsStore();
					instance.loadSettings(context);
				}
			}
		}
	}
	
	public static TTTSettingsStore getInstance() {
		return instance;
	}
	
	public String getDictPackage() {
		return "null".equals(dictPackage) ? null : dictPackage;
	}
	
	public String getPromptType() {
		return "null".equals(promptType) ? null : promptType;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled, boolean save, Context context) {
		this.enabled = enabled;
		if (save) {
			saveSettings(context);
		}
	}

	public void setDictPackage(String dictPackage, boolean save, Context context) {
		if (dictPackage == null)
			dictPackage = "null";
		this.dictPackage = dictPackage;
		if (save) {
			saveSettings(context);
		}
	}
	
	public void setPromptType(String promptType, boolean save, Context context) {
		if (promptType == null)
			promptType = "null";
		this.promptType = promptType;
		if (save) {
			saveSettings(context);
		}
	}
	
	/**
	 * Hashes the ASCII bytes with SHA-1 and encodes them URL-safe so the result contains no '/';
	 * 20 digest bytes give 28 characters, including one '=' pad.
	 */
	private String sha1Base64(String text) {
		MessageDigest mdDigest = null;
		try {
			mdDigest = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e) {
			Log.e("MSDict", "Error initializing SHA1 message digest");
		}
		try {
			mdDigest.update(text.getBytes("ASCII"));
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Base64.encodeToString(mdDigest.digest(), Base64.URL_SAFE | Base64.NO_WRAP);
	}

	private void initCrypto(Context context) {
		// The settings directory name is a dot followed by the hash of the package prefix.
		storageSuffix = "." + sha1Base64(context.getString(R.string.app_package_prefix));

		String encryptionKey = "<ENCRYPTION_KEY>";
		byte key_data[];
		try {
			// The MD5 of the key string gives 16 bytes, an AES-128 key; if the digest fails, the
			// raw string bytes are used as the key.
			key_data = encryptionKey.getBytes();
			MessageDigest key = MessageDigest.getInstance("MD5");
			byte[] thedigest = key.digest(key_data);
			SecretKeySpec skc = new SecretKeySpec(thedigest, "AES");
			key_data = skc.getEncoded();
		}
		catch (Throwable ex) {
			key_data = encryptionKey.getBytes();
		}
		this.key = new SecretKeySpec(key_data, "AES");
		
		try {
			// If no AES cipher is available, cipher stays null and reads and writes use the plain
			// streams.
			cipher = Cipher.getInstance("AES");
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
		}
	}
	
	/**
	 * For the root "/data/x" the file is "/data/x/.<hash>/.tttData"; a missing trailing slash is
	 * added first.
	 */
	private File getDataFile(Context context, String storageRoot) {
		if (!storageRoot.endsWith("/"))
			storageRoot += "/";
		return new File(storageRoot + storageSuffix + "/.tttData");
	}
	
	private void loadSettings(Context context) {
		if (context != null) {
			initCrypto(context);
			// hasSavedData also loads the fields, so getDictPackage below returns the stored
			// package.
			if (hasSavedData(context)) {
				boolean dictionariesExist = false;
				String selectedPackage = getDictPackage();
				// Check if the selected package still exists, otherwise fall back to our own package
				List<ResolveInfo> dictionaries = TTTReceiver.queryReceivers(context);
				for (ResolveInfo info : dictionaries) {
					if (info != null && info.activityInfo.packageName.equals(selectedPackage)) {
						dictionariesExist = true;
						break;
					}
				}
				if (!dictionariesExist) {
					// A stored package that no longer matches any receiver from queryReceivers is
					// replaced by this app's package and saved.
					setDictPackage(context.getPackageName(), true, context);
				}
			}
			else {
				// Initialize TTT with default values
				String[] defaultValues = context.getResources().getStringArray(R.array.ttt_type_entry_values);
				this.enabled = true;
				// In the pro version dictPackage stays "null", so getDictPackage returns null
				// until one is chosen.
				if (!MSDictApp.isProVersion(context)) {
					setDictPackage(context.getPackageName(), false, context);
				}
				setPromptType(defaultValues[0], false, context);
				saveSettings(context);
			}
		}
	}

	/**
	 * Tries each data directory in order and stops at the first file that reads fully; a partial
	 * read still overwrites the fields it managed to read.
	 */
	public boolean hasSavedData(Context context) {
		boolean hasSavedData = false;
		List<String> dataDirs =
				StorageUtils.getDataDirs(context, false);
		for (String dataDir : dataDirs) {
			File dataFile = getDataFile(context, dataDir);
			if (dataFile.exists()) {
				try {
					hasSavedData |= readSettings(context, new FileInputStream(dataFile));
				} catch (FileNotFoundException e) {
				}
			}
			if (hasSavedData) {
				break;
			}
		}
		return hasSavedData;
	}
	
	/**
	 * Succeeds only if the boolean and both strings are read; each field is read on its own, so an
	 * earlier failure does not stop later reads.
	 */
	private boolean readSettings(Context context, FileInputStream fis) {
		boolean lSuccess = false;
		CipherInputStream cis = null;
		InputStream is = null;
		DataInputStream in = null;
		is = fis;
		try {
			if (cipher != null) {
				try {
					cipher.init(Cipher.DECRYPT_MODE, key);
					cis = new CipherInputStream(fis, cipher);
					is = cis;
				} catch (Throwable ex) {
					is = fis;
				}
			}
			in = new DataInputStream(is);
			lSuccess = true;
			try {
				this.enabled = in.readBoolean();
			} catch (Exception e) {
				lSuccess = false;
			}
			try {
				this.setDictPackage(in.readUTF(), false, context);
			} catch (Exception e) {
				lSuccess = false;
			}
			try {
				this.setPromptType(in.readUTF(), false, context);
			} catch (Exception e) {
				lSuccess = false;
			}
			
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
				}
			}
			
			// The cipher stream is closed separately only when it wraps fis.
			if (is != fis && is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}  // finally
		return lSuccess;
	}
	
	private void saveSettings(Context context) {
		{
			FileOutputStream out = null;
			try {
				out = context.openFileOutput(".msTTTData", Context.MODE_PRIVATE);
				writeSettings(out);
			} catch (FileNotFoundException e1) {
			}
		}
		List<String> dataDirs =
				StorageUtils.getDataDirs(context, false);
		for (String dataDir : dataDirs) {
			File dataFile = getDataFile(context, dataDir);
			// mkdirs creates the hashed directory, and the old file is deleted before writing a
			// new one.
			dataFile.getParentFile().mkdirs();
			dataFile.delete();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(dataFile);
				writeSettings(out);
			} catch (FileNotFoundException e) {
			}
		}
	}
	
	/**
	 * Re-initializes the shared cipher for encryption, which must happen before each write because
	 * reads leave it in decrypt mode.
	 */
	private void writeSettings(FileOutputStream fis) {
		OutputStream os = null;
		DataOutputStream dos = null;
		CipherOutputStream cos = null;
		os = fis;
		try {
			if (cipher != null) {
				try {
					cipher.init(Cipher.ENCRYPT_MODE, key);
					cos = new CipherOutputStream(fis, cipher);
					os = cos;
				} catch (Throwable ex) {
					os = fis;
				}
			}
			dos = new DataOutputStream(os);
			try {
				dos.writeBoolean(this.isEnabled());
			} catch (Exception e) {
			}
			try {
				// Field order must match readSettings: boolean, then dictionary package, then
				// prompt type.
				dos.writeUTF(this.dictPackage);
			} catch (Exception e) {
			}
			try {
				dos.writeUTF(this.promptType);
			} catch (Exception e) {
			}
			
		} finally {
			// Closing the data stream also closes the cipher stream, which writes the final padded
			// block; without the close the last block would be lost.
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e1) {
				}
			}
			
			if (os != fis && os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}  // finally
	}

}
