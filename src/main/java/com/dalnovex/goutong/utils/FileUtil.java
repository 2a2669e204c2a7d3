/*
 * Copies, unpacks, deletes and names files for the app: assets are copied or unzipped into private
 * directories, directories are copied and deleted recursively, and helpers build the app, model,
 * download and per-user paths. copyAssetSource and extractZipFromAssets write a marker file only
 * after every entry succeeds and return the EXECUTE_RESULT codes, so a later call that finds the
 * marker reports HAS_FINISHED without touching the data. The per-user path helpers read one static
 * field that createUserRootDirectory sets, so that call has to come first. Avatar file names come
 * from getHeadPhoneName plus a suffix chosen by image type.
 */
package com.dalnovex.goutong.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.goutong.model.AddressItem;
import com.dalnovex.goutong.serveragent.AgentElements;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FileUtil {
	private static final String TAG = "FileUtil";

	/**
	 * Suffixes that getImageName appends before JPG_IMAGE_EXTENSION, picked by the INDEX_ type
	 * constants; since SUFFIX_DETAIL is empty, the detail image name is just the base name plus
	 * .jpg.
	 */
	private static final String SUFFIX_BACKGROUND = "_background"; // 后台头像后缀名

	private static final String SUFFIX_CATSMALL = "-smallicon"; // 小头像后缀名

	private static final String SUFFIX_CATBIG = "-largeicon"; // 大头像后缀名

	private static final String SUFFIX_DETAIL = ""; // 头像详情后缀名

	private static final String JPG_IMAGE_EXTENSION = ".jpg";

	private static final String DOWNLOAD_DIR_DEFAULT_INNER = "/data/data/goutong/download"; // 下载默认文件夹地址，内存卡未就绪

	/**
	 * Computed once when the class loads, so it does not follow later storage changes;
	 * getSavedFileDir returns it only for a null context while a card is mounted.
	 */
	private static final String DOWNLOAD_DIR_DEFAULT = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/goutong/download"; // 下载默认文件夹地址

	/*用户根目录*/
	private static String sUserRootDirectoryPath = null;

	/**
	 * app根目录名
	 */
	public static final String APP_DIRECTORY_ROOT = "goutong";

	/**
	 * 下载目录名，用以创建下载路径
	 */
	public static final String APP_DIRECTORY_DOWNLOAD = "download";

	/**
	 * 档案目录名
	 */
	public static final String APP_DIRECTORY_ARCHIVES = "archives";

	/**
	 * 模型目录名
	 */
	public static final String APP_DIRECTORY_MODEL = "model";

	/**
	 * 语音目录名
	 */
	public static final String APP_DIRECTORY_AUDIO = "audio";

	/**
	 * 行为层信息目录名
	 */
	public static final String APP_DIRECTORY_BEHAVIOR = "behavior";

	/**
	 * 默认文件,表示是否解压成功
	 */
	public static final String FLAG_FILE_NAME = "default.succeed";

	/**
	 * 解析模型生成的附加文件,表示是否更新成功
	 */
	public static final String FLAG_EXTRA_FILE_NAME = "extra.succeed";

	/**
	 * Result codes shared by copyAssetSource and extractZipFromAssets; HAS_FINISHED means the
	 * marker file was already present and nothing was copied or unpacked.
	 */
	public static final int EXECUTE_RESULT_SUCCESS = 0;

	public static final int EXECUTE_RESULT_FAILURE = 1;

	public static final int EXECUTE_RESULT_HAS_FINISHED = 2;

	/**
	 * Copies every entry directly under assetPath into targetDir unless targetDir already holds
	 * FLAG_FILE_NAME. The marker is created only when copyAssetsFile reports that all entries
	 * succeeded, so a partial copy is run again on the next call. A null file list leaves the
	 * result at SUCCESS without writing the marker.
	 */
	public static int copyAssetSource(Context mContext, String assetPath,
			String targetDir) {
		int result = EXECUTE_RESULT_SUCCESS;
		String flagFilePath = targetDir + File.separator + FLAG_FILE_NAME;
		File flagFile = new File(flagFilePath);
		/* 判断是否已经复制 */
		boolean flag = new File(flagFilePath).exists();
		if (flag) {
			Log.d(TAG, "the file has been copied yet");
			result = EXECUTE_RESULT_HAS_FINISHED;
		} else {
			AssetManager assetManager = mContext.getAssets();
			try {
				String[] files = assetManager.list(assetPath);
				if (files == null) {
					Log.w(TAG, "The files in assets folder " + assetPath
							+ "is null");
				} else {
					boolean hasCopy = copyAssetsFile(assetPath, targetDir,
							assetManager, files);
					/* 创建判断是否复制的文件标志 */
					if (hasCopy) {
						try {
							// If creating the marker fails, the copied files stay in place but
							// FAILURE is returned, so the next call runs the copy again.
							flagFile.createNewFile();
						} catch (IOException e) {
							Log.e(TAG, "create flag file failed while copy assets file finished");
							result = EXECUTE_RESULT_FAILURE;
						}
					} else {
						result = EXECUTE_RESULT_FAILURE;
					}
				}
			} catch (IOException e1) {
				Log.e(TAG, "An error occurred while getting asset file list", e1);
				result = EXECUTE_RESULT_FAILURE;
			}
		}
		return result;
	}

	/**
	 * @param path
	 *            asset目录下的路径 ,如 data/
	 * @param dest
	 *            要存放的目标文件夹 ,sdcard/...
	 * @param am
	 *            AssetManager
	 * @param files
	 *            获取path目录下的文件列表
	 */
	private static boolean copyAssetsFile(String path, String dest,
			AssetManager am, String files[]) {
		// Starts true and is only ever cleared, so one failed entry makes the whole result false
		// while later entries are still attempted.
		boolean flag = true;
		for (int i = 0; i < files.length; i++) {
			String fname = files[i];
			// Built the same way as the output path below, so an entry already written by an
			// earlier call is skipped and counts as success.
			File file = new File(dest + fname);
			if (file.exists()) {
				Log.d(TAG, "the file " + fname + " has already existed");
				continue;
			}
			Log.d(TAG, "copy file " + fname + " from assetPath --> " + path
					+ " to " + dest);
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			FileOutputStream fos = null;
			InputStream instream = null;
			try {
				// ACCESS_STREAMING requests sequential access, which matches the single forward
				// pass of the copy loop below.
				instream = am.open(path + File.separator + fname,
						AssetManager.ACCESS_STREAMING);
				bis = new BufferedInputStream(instream);
				File targetDir = new File(dest);
				if (!targetDir.exists()) {
					Log.d(TAG, "targetDir is not exists create dir: "
							+ dest);
					new File(dest).mkdirs();
				}
				fos = new FileOutputStream(dest + fname);
				bos = new BufferedOutputStream(fos);

				// available() serves only to choose a buffer length; the loop reads until end of
				// stream, so a wrong estimate changes speed, not content.
				int fileLen = instream.available();
				Log.d(TAG, fname + " size is : " + fileLen);

				int bufferLen; // 缓冲区的大小
				// Buffer sizing: a 1000-byte file gets a 1000-byte buffer, a 10000-byte file gets
				// MAX_BUFFER_SIZE (4096), and a reported size of 0 falls through to
				// MIN_BUFFER_SIZE (10), so the array is never empty.
				if (fileLen < MAX_BUFFER_SIZE && fileLen != 0) { // 此处开辟缓冲区依据为提升访问速度，
																	// 同时尽量减少不必要的空间浪费
					bufferLen = fileLen;
				} else if (fileLen >= MAX_BUFFER_SIZE) {
					bufferLen = MAX_BUFFER_SIZE;
				} else {
					bufferLen = MIN_BUFFER_SIZE;
				}

				byte[] buffer = new byte[bufferLen];
				int len = 0;
				while ((len = bis.read(buffer)) > 0) { // 依据缓冲区分段读取
					bos.write(buffer, 0, len);
				}
				bos.flush();
				Log.d(TAG, "the file " + fname + "has been copid successful \n");
			} catch (FileNotFoundException e) {
				Log.e(TAG, "An error ocurred when copy file " + fname, e);
				flag = false;
				// The partly written target is removed so the existence check above does not later
				// treat it as a finished file.
				file.delete();
			} catch (IOException e) {
				Log.e(TAG, "An error ocurred when copy file" + fname, e);
				flag = false;
				file.delete();
			} finally {
				// Each stream is closed in its own try so one failing close still lets the others
				// run; closing a buffered wrapper also closes the stream it wraps, so the later
				// closes act on already closed streams.
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						Log.e(TAG, "An error ocurred when copy file " + fname,
								e);
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						Log.e(TAG, "An error ocurred when copy file" + fname, e);
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						Log.e(TAG, "An error ocurred when copy file" + fname, e);
					}
				}
				if (instream != null) {
					try {
						instream.close();
					} catch (IOException e) {
						Log.e(TAG, "An error ocurred when copy file" + fname, e);
					}
				}
			}
		}
		return flag;
	}

	/* 最大的缓冲区大小4kb */
	private static final int MAX_BUFFER_SIZE = 1024 * 4;

	/* 最小的缓冲区大小 */
	private static final int MIN_BUFFER_SIZE = 10;

	/**
	 * Recursively copies the files and subdirectories of sourceDir into targetDir, creating
	 * targetDir first. It stops at the first failing file or subdirectory and returns false; an
	 * empty source returns true, and a missing or non-directory source makes listFiles return
	 * null, so the method returns false after targetDir was already created.
	 */
	public static boolean copyDirectory(String sourceDir, String targetDir) {
		boolean success = true;
		/* 1、建立目标目录 */
		new File(targetDir).mkdirs();
		/* 2、获取源文件夹当前下的文件或目录 */
		File[] sourceFile = new File(sourceDir).listFiles();
		if (sourceFile != null) {

			Log.d(TAG, "copy directory data start");

			for (int index = 0; index < sourceFile.length; index++) { // 循环遍历所有文件
				if (sourceFile[index].isFile()) { // 复制文件
					File sourceFilePath = sourceFile[index];
					File targetFilePath = new File(new File(targetDir)
							.getAbsolutePath()
							+ File.separator
							+ sourceFile[index].getName());
					Log.d(TAG, "copy file in directory");
					// success is overwritten by each copy, so the break is what keeps a failure
					// from being replaced by a later success.
					success = copyFile(sourceFilePath, targetFilePath);
					/* 如果复制失败，跳过循环 */
					if (!success) {
						Log.d(TAG, "copy file in directory failure");
						break;
					}
				}
				Log.d(TAG, "copy sub directory start");
				/* 如果是子目录,递归调用复制子目录 */
				if (sourceFile[index].isDirectory()) {
					// Both paths are extended by the same entry name, so the source tree shape is
					// mirrored level by level in the target.
					success = copyDirectory(sourceDir + File.separator
							+ sourceFile[index].getName(), targetDir
							+ File.separator + sourceFile[index].getName());
					if (success) {
						continue;
					} else {
						break;
					}
				}
			}

		} else {
			Log.e(TAG, "copyDirectory file is null");
			success = false;
		}
		return success;
	}

	/**
	 * Copies one file byte for byte, creating missing parent directories of the target, and
	 * returns true only once everything was written and flushed. A missing source returns false
	 * without touching the target; an existing target is overwritten because FileOutputStream
	 * truncates by default.
	 */
	public static boolean copyFile(File sourcePath, File targetPath) {
		boolean success = false;
		if (sourcePath.exists()) { // 判断源文件是否存在
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			FileInputStream fis = null;
			FileOutputStream fos = null;
			Log.d(TAG, "preapare to copy file");
			/* 1、判断目标文件所在目录是否存在 */
			if (!targetPath.getParentFile().exists()) {
				/* 2、如果目标文件所在目录不存在，则创建决定目录 */
				targetPath.getParentFile().mkdirs();
			}

			try {
				fis = new FileInputStream(sourcePath);
				bis = new BufferedInputStream(fis);
				fos = new FileOutputStream(targetPath);
				bos = new BufferedOutputStream(fos);

				// The length is cast to int only to size the buffer, using the same thresholds as
				// copyAssetsFile; the copy itself reads to end of stream.
				int fileLen = (int) sourcePath.length();
				Log.d(TAG, "fileSize : " + fileLen);
				int bufferLen; // 缓冲区的大小
				if (fileLen < MAX_BUFFER_SIZE && fileLen != 0) { // 此处开辟缓冲区依据为提升访问速度，
																	// 同时尽量减少不必要的空间浪费
					bufferLen = fileLen;
				} else if (fileLen >= MAX_BUFFER_SIZE) {
					bufferLen = MAX_BUFFER_SIZE;
				} else {
					bufferLen = MIN_BUFFER_SIZE;
				}
				byte[] buffer = new byte[bufferLen];
				int len = 0;

				Log.d(TAG, "copy file data start");
				while ((len = bis.read(buffer)) > 0) {
					bos.write(buffer, 0, len);
				}
				// Flushing before setting success means a write error raised on flush is caught as
				// IOException and the result stays false.
				bos.flush();
				Log.d(TAG, "the file has been copid successful");
				success = true;
			} catch (FileNotFoundException e) {
				Log.e(TAG, "An error ocurred when copy file" + e);
			} catch (IOException e) {
				Log.e(TAG, "An error ocurred when copy file" + e);
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						Log.e(TAG, "An error ocurred when copy file" + e);
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						Log.e(TAG, "An error ocurred when copy file" + e);
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						Log.e(TAG, "An error ocurred when copy file" + e);
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Log.e(TAG, "An error ocurred when copy file" + e);
					}

				}
			}

		} else {
			Log.w(TAG, "source file is not exists");

		}
		return success;
	}

	/**
	 * 创建用户目录
	 * 
	 * @param context
	 */
	public static String createUserRootDirectory(Context context, String userName) {
		/*使用user的名字作为目录名称*/
		sUserRootDirectoryPath =  getAppRootDirectory(context) + File.separator+userName;
		// Sets the static path that getUserRootDirectory and every per-user helper read; until
		// this runs those helpers see null, which string concatenation turns into a path starting
		// with "null". Calling it again with another name changes the path for all callers.
		File directory = new File(sUserRootDirectoryPath);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return sUserRootDirectoryPath;
	}

	/**
	 * Parses an XML asset with DOM and takes Province elements when type is 0, City elements for
	 * any other type, keeping only those whose PID attribute equals parentId ignoring case.
	 * getAttribute yields an empty string for a missing attribute, so an empty parentId matches
	 * elements without PID, and a null parentId matches nothing. Parse or read errors are printed
	 * and an empty list is returned.
	 */
	public static List<AddressItem> getAddressDataSet(String assetPath,
			int type, String parentId, Context context) {
		List<AddressItem> dataSet = new ArrayList<AddressItem>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Element root;
		InputStream instream = null;
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			instream = context.getResources().getAssets().open(assetPath);
			Document doc = builder.parse(instream); // 将XML文件内容读入DOM树

			NodeList nodeList;

			root = doc.getDocumentElement(); // 获得文档的顶级节点

			if (type == 0) { // 判断所要加载的是省节点
				nodeList = root.getElementsByTagName("Province");
			} else {
				nodeList = root.getElementsByTagName("City");
			}

			for (int i = 0; i < nodeList.getLength(); i++) {
				AddressItem item = new AddressItem();
				// The cast holds because getElementsByTagName returns only Element nodes.
				Element city = (Element) nodeList.item(i);

				item.setParentID(city.getAttribute("PID"));
				item.setID(city.getAttribute("ID"));
				if (type == 0) { // 判断所要加载的是省节点
					item.setAddressName(city.getAttribute("ProvinceName"));
				} else {
					item.setAddressName(city.getAttribute("CityName"));
				}

				if (city.getAttribute("PID").equalsIgnoreCase(parentId)) {
					dataSet.add(item);
				}
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} finally {
			try {
				if (instream != null) {
					instream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dataSet;
	}

	/**
	 * Deletes, recursively, every direct child of filePath whose name contains module. Returns
	 * false for a null or empty path, true when the directory does not exist, and false at the
	 * first child that cannot be removed, leaving earlier deletions in place.
	 */
	public static boolean deleteAllFileContains(CharSequence module,
			String filePath) {
		boolean suceess = false;
		if (!TextUtils.isEmpty(filePath)) {
			File directory = new File(filePath);
			if (!directory.exists()) {
				suceess = true;
			} else {
				File[] files = directory.listFiles();
				if (files != null) {
					for (int index = 0; index < files.length; index++) {
						// contains is a plain substring test, so module "ab" matches both "ab.dat"
						// and "cab".
						if (files[index].getName().contains(module)) {
							suceess = deleteFileOrDir(files[index]);
							if (!suceess) {
								return suceess;
							}
						}
					}
				}
				// Also reached when listFiles returns null, as for a plain file path, so that case
				// reports success without deleting anything.
				suceess = true;
			}
		}
		return suceess;
	}

	/**
	 * 删除目录下所有文件
	 * 
	 * @param filePath
	 */
	public static boolean deleteAllFileInDir(String filePath) {
		// Same flow as deleteAllFileContains without the name filter: the directory itself is kept
		// and only its contents are removed.
		boolean suceess = false;
		if (!TextUtils.isEmpty(filePath)) {
			File directory = new File(filePath);
			if (!directory.exists()) {
				suceess = true;
			} else {
				File[] files = directory.listFiles();
				if (files != null) {
					for (int index = 0; index < files.length; index++) {

						suceess = deleteFileOrDir(files[index]);
						if (!suceess) {
							return suceess;
						}
					}
				}
				suceess = true;
			}
		}
		return suceess;
	}

	/**
	 * 递归删除文件，删除顺序为从文件到目录
	 * 
	 * @param target
	 * @return
	 */
	public static boolean deleteFileOrDir(File target) {
		// Depth-first delete: listFiles returns null for a plain file, so files go straight to
		// delete(), while a directory is emptied first because File.delete only removes empty
		// directories. A null target returns false and a missing one true; the first child failure
		// returns false and leaves a partly emptied tree.
		boolean success = false;
		if (target != null) {
			if (!target.exists()) {
				success = true;
			} else {
				/* 获得所有文件列表 */
				File[] files = target.listFiles();
				if (files != null) { // 如果是文件列表，递归删除
					for (int index = 0; index < files.length; index++) {
						success = deleteFileOrDir(files[index]);
						if (!success) {
							return success;
						}
					}
				}

				success = target.delete();
				if (success) {
					Log.d(TAG, "Delete file: " + target.toString());
				}
			}
		}
		return success;
	}

	/**
	 * 用于删除目录或文件 删除的原理为递归查找所有的位于目录下文件，然后删除
	 * <P>
	 * 只有目录或文件均完成删除之后，方回复true
	 * 
	 * @param path
	 * @return
	 */
	public static boolean deleteFile(String path) {
		// Walks names from list() and rebuilds child paths from the path string. Anything that is
		// not a directory, including a path that does not exist, goes to delete(), so a missing
		// path returns false here, unlike deleteFileOrDir.
		boolean flag = false;
		File pathFile = new File(path);
		Log.d(TAG, "delete file begin");
		if (!pathFile.isDirectory()) { // 首选判断当前是否为文件，如果为文件，则删除
			boolean suceess = pathFile.delete();
			if (!suceess) {
				Log.d(TAG, "deleteFile fail path "
						+ pathFile.getAbsolutePath());
				return flag;
			}
		} else if (pathFile.isDirectory()) {
			String filelist[] = pathFile.list();
			if (filelist == null) {
				Log.d(TAG, "deleteFile filelist is null");
				return flag;
			}
			for (int index = 0; index < filelist.length; index++) {
				File delfile = new File(path + File.separator + filelist[index]);
				if (!delfile.isDirectory()) {
					boolean suceess = delfile.delete();
					if (suceess) {
						Log.d(TAG, delfile.getAbsolutePath() + "delete success");
					} else {
						Log.d(TAG, "deleteFile fail path "
								+ delfile.getAbsolutePath());
						return flag;
					}
				} else if (delfile.isDirectory()) {
					Log.d(TAG, "delete sub directory begin");
					String subPath = path + File.separator + filelist[index];
					boolean suceess = deleteFile(subPath);
					if (!suceess) {
						Log.d(TAG, "deleteFile fail path " + subPath);
						return flag;
					}
				}
			}
			// 当删除的目录的子目录全部删除成功之后，再删除当前目录
			boolean suceess = pathFile.delete();
			if (!suceess) {
				Log.d(TAG, "deleteFile fail " + pathFile.getAbsolutePath());
				return flag;
			}
		}
		Log.d(TAG, "deleteFile success");
		flag = true;
		return flag;

	}

	/**
	 * 解压assets的zip压缩文件到指定目录
	 * 
	 * @param context
	 * @param outPathString
	 *            目标地址
	 * @param filePathString
	 *            assets中的zip文件路径
	 * @param flagFile
	 *            解压成功标志文件名
	 * @return
	 */
	public static int extractZipFromAssets(Context context,
			String outPathString, String filePathString, String flagFile) {
		// Unpacks a zip asset into outPathString unless the marker named flagFile exists. The
		// marker is looked up and created under getModelDirectory, not under outPathString, so one
		// marker guards the asset whatever target is passed.
		boolean success = false;
		int result = EXECUTE_RESULT_SUCCESS;
		Log.d(TAG, "unzip into [" + outPathString + "]");
		// Checked before any I/O; a null or empty name throws an unchecked exception instead of
		// returning a result code.
		if (TextUtils.isEmpty(flagFile)) {
			throw new RuntimeException("flag file name null ! ");
		}
		InputStream inputStream = null;
		ZipInputStream zipInputStream = null;
		File file = new File(outPathString);

		if (!file.exists() || !file.isDirectory()) {
			// mkdir creates only the last path element and its result is ignored; if it fails,
			// unZipInputStream fails on the first file entry and returns false.
			file.mkdir();
		}
		File flag = new File(getModelDirectory(context) + flagFile);
		if (flag.exists()) {
			Log.i(TAG, filePathString + " already has been extracted.");
			result = EXECUTE_RESULT_HAS_FINISHED;
		} else {
			try {
				inputStream = context.getAssets().open(filePathString);
				zipInputStream = new ZipInputStream(inputStream);
				success = unZipInputStream(outPathString, zipInputStream);
				if (success) {
					try {
						// The marker is written only after every entry was extracted, so an
						// interrupted run is repeated in full next time.
						flag.createNewFile();
						Log.i(TAG, filePathString + " already extract successful.");
					} catch (IOException e) {
						Log.e(TAG, "decompress file exception ", e);
						result = EXECUTE_RESULT_FAILURE;
					}
				} else {
					result = EXECUTE_RESULT_FAILURE;
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = EXECUTE_RESULT_FAILURE;
			} finally {
				if (zipInputStream != null) {
					try {
						zipInputStream.close();
					} catch (IOException e) {
						Log.e(TAG, "Close ZipInputStream exception:" + e);
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						Log.e(TAG, "Close ZipInputStream exception:" + e);
					}
				}
			}
		}
		return result;
	}

	/**
	 * 解压存放于SD卡上的zip压缩文件到指定文件夹下
	 * 
	 * @param path
	 * @param zipFilePath
	 * @return
	 */
	public static boolean unZip(String path, String zipFilePath) {
		// Same extraction as extractZipFromAssets for a zip on disk, without a marker: true only
		// when every entry was written, false when the file cannot be opened or any entry fails.
		Log.d(TAG, "unzip into [" + path + "]");
		Log.d(TAG, "unzip src [" + zipFilePath + "]");

		boolean success = false;
		FileInputStream fileInputStream = null;
		ZipInputStream zipInputStream = null;
		File file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		try {
			fileInputStream = new FileInputStream(zipFilePath);
			zipInputStream = new ZipInputStream(fileInputStream);
			success = unZipInputStream(path, zipInputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Close ZipInputStream exception:" + e);
				}
			}
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Close ZipInputStream exception:" + e);
				}
			}
		}
		return success;
	}

	/**
	 * Writes each entry of the stream under path, making directory entries with mkdir and copying
	 * file entries through one 4 KB buffer reused across entries. Any IOException, including a
	 * rejected entry, stops extraction and returns false, and entries written before it stay on
	 * disk.
	 */
	private static boolean unZipInputStream(String path,
			ZipInputStream zipInputStream) {
		FileOutputStream fileOutputStream = null;
		try {
			ZipEntry zipEntry = null;
			zipEntry = zipInputStream.getNextEntry();
			byte[] buffer = new byte[MAX_BUFFER_SIZE];
			// The trailing separator forces the prefix test to match a real path boundary: with
			// target /data/out, an entry resolving to /data/outside fails the check while
			// /data/out/a passes.
			String targetDirPath = new File(path).getCanonicalPath() + File.separator;
			while (zipEntry != null) {
				File entryFile = new File(path + File.separator
						+ zipEntry.getName());
				// 拒绝解压到目标目录之外的条目
				if (!entryFile.getCanonicalPath().startsWith(targetDirPath)) {
					// An entry such as ../x resolves one level above the target and fails here;
					// the catch below turns this into a false result.
					throw new IOException("zip entry outside target directory: "
							+ zipEntry.getName());
				}
				if (zipEntry.isDirectory()) {
					Log.d(TAG, "======> extract sub directory: "
							+ zipEntry.getName());
					// mkdir creates one level only, so directory entries have to precede the files
					// inside them; a file entry whose parent is missing fails at createNewFile.
					entryFile.mkdir();
				} else {
					Log.d(TAG, "------>extract file: " + zipEntry.getName());
					entryFile.createNewFile();
					fileOutputStream = new FileOutputStream(entryFile);
					// ZipInputStream.read returns -1 at the end of the current entry, not the
					// whole archive, so this loop copies exactly one entry's bytes.
					for (int readLen = 0; (readLen = zipInputStream.read(buffer)) > 0;) {
						fileOutputStream.write(buffer, 0, readLen);
					}
					// Closed per entry; the finally block closes the last stream once more, which
					// has no effect on an already closed FileOutputStream.
					fileOutputStream.close();
				}
				zipEntry = zipInputStream.getNextEntry();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Exception ex) {
					Log.e(TAG, "An error occured while extract zip file ",
							ex);
				}
			}
		}
	}

	/**
	 * Each digit indexes into three substitution arrays in turn, the three results are joined, and
	 * the first character and last two are dropped before prefixing co. The id must hold only
	 * ASCII digits, since charAt(i) - 48 (the code of '0') is the index, and at least one, since
	 * an empty id makes substring throw.
	 */
	public static String getHeadPhoneName(String id) {
		// 替换数组
		// 第1组
		String[] arr1 = { "b", "3", "i", "j", "m", "q", "8", "u", "x", "2" };
		// 第2组
		String[] arr2 = { "9", "d", "g", "k", "o", "0", "s", "v", "4", "y" };
		// 第3组
		String[] arr3 = { "a", "e", "h", "l", "7", "p", "t", "6", "w", "z" };
		String str1 = getSwapStr(id, arr1);
		String str2 = getSwapStr(id, arr2);
		String str3 = getSwapStr(id, arr3);
		// Example with id "12": the arrays give "3i", "dg" and "eh", str is "3idgeh", substring(1,
		// 4) keeps "idg", and the result is "coidg"; a one-digit id leaves just "co".
		String str = str1 + str2 + str3;
		return "co" + str.substring(1, str.length() - 2);
	}

	/**
	 * 进行小图头像和大图头像名称
	 * 
	 * @param id
	 * @param type
	 * @return
	 */
	public static String getImageName(String id, int type) {
		// The suffix is picked by comparing type with the INDEX_ ordinals; any other type value
		// returns null.
		String imageName = null;
		String targetName = FileUtil.getHeadPhoneName(id);
		if (targetName != null) {
			if (type == INDEX_SMALL) {
				imageName = targetName + SUFFIX_CATSMALL
						+ JPG_IMAGE_EXTENSION;
			} else if (type == INDEX_LARGE) {
				imageName = targetName + SUFFIX_CATBIG + JPG_IMAGE_EXTENSION;
			} else if (type == INDEX_DETAIL) {
				imageName = targetName + SUFFIX_DETAIL + JPG_IMAGE_EXTENSION;
			} else if (type == INDEX_BACKGROUND) {
				imageName = targetName + SUFFIX_BACKGROUND + JPG_IMAGE_EXTENSION;
			}
		}
		return imageName;
	}

	public static String getLocalAvatarPath(Context context, String id, int type) {
		// Concatenates without checks, so an unknown type yields a path ending in "null".
		return getDownloadPhotoDirectory(context) + getImageName(id, type);
	}

	/**
	 * 获取下载路径,默认下载至sd卡上 若不存在sd卡,下载至 /data/data/goutong/download 目录下
	 * 
	 * @param context
	 * @return
	 */
	public static String getSavedFileDir(Context context) {
		// A mounted card gives the external goutong/download path, otherwise the internal
		// constant; the context only decides whether the external path is computed now or taken
		// from the value fixed at class load.
		if (hasSdCard()) {
			return (context != null) ? Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/goutong/download"
					: DOWNLOAD_DIR_DEFAULT;
		} else {
			return (context != null) ? DOWNLOAD_DIR_DEFAULT_INNER
					: DOWNLOAD_DIR_DEFAULT_INNER;
		}
	}

	/**
	 * 获取列表的第几位元素，交换
	 * 
	 * @param id
	 * @param str
	 * @return
	 */
	private static String getSwapStr(String id, String[] str) {
		// Example: id "90" with arr1 gives arr1[9] + arr1[0] = "2b".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < id.length(); i++) {
			sb.append(str[id.charAt(i) - 48]);
		}
		return sb.toString();
	}

	/**
	 * These ordinals tie the type numbers to the declaration order of AgentElements.ImageType, so
	 * reordering that enum changes which suffix each number picks.
	 */
	public static final int INDEX_SMALL = AgentElements.ImageType.SMALL.ordinal();

	public static final int INDEX_LARGE = AgentElements.ImageType.LARGE.ordinal();

	public static final int INDEX_DETAIL = AgentElements.ImageType.DETAIL.ordinal();

	public static final int INDEX_BACKGROUND = AgentElements.ImageType.BACKGROUND.ordinal();

	/**
	 * 判断sdcard存在的方式： 获取SD卡的外部存储目录并判断，如果等于MEDIA_MOUNTED则说明SDCard存在。
	 * 
	 * @return
	 */
	public static boolean hasSdCard() {
		// Only MEDIA_MOUNTED counts, so a card mounted read-only is treated as absent.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 读取表情文件
	 * 
	 * @param context
	 * @return
	 */
	public static List<String> getEmojiFile(Context context) {
		// Reads the asset named emoji as UTF-8 text and returns one entry per line with line
		// terminators removed; a read failure returns null rather than an empty list.
		try {
			List<String> list = new ArrayList<String>();
			InputStream in = context.getResources().getAssets()
					.open("emoji");
			BufferedReader br = new BufferedReader(new InputStreamReader(in,
					"UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				list.add(line);
			}
			return list;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取指定路径下所有的含相应后缀名的文件列表名
	 * 
	 * @param context
	 * @param desc
	 * @param suffix
	 * @return
	 */
	public static List<String> getFileNames(Context context, String desc,
			String suffix) {
		// Returns null when suffix is empty, desc is not a directory (a missing path included) or
		// the directory is empty; a non-empty directory with no match gives an empty list. Entries
		// are desc plus the file name with nothing between, so desc must end with a separator to
		// form a path.
		List<String> list = null;
		File file = new File(desc);
		if (TextUtils.isEmpty(suffix)) {
			Log.e(TAG, "the suffix should not be null!");
		} else if (file != null && !file.isDirectory()) {
			Log.e(TAG, "the descDir passed is not a directory!");
		} else {
			String[] fileList = file.list();
			if (fileList != null && fileList.length > 0) {
				list = new ArrayList<String>();
				for (int i = 0; i < fileList.length; i++) {
					if (fileList[i].endsWith(suffix)) {
						list.add(desc + fileList[i]);
					}
				}
			}
		}
		return list;
	}

	public static String processFileName(String name) {
		// Each replaceAll takes a regex, hence the escaped ? and * and the four-backslash literal
		// that matches one backslash; replacements hold only letters and underscores, so no later
		// pass rewrites an earlier one. Example: "a@b-c" becomes "a_at_b_hp_c"; a null or empty
		// name returns null.
		return TextUtils.isEmpty(name) ? null : name
				.replaceAll("@", "_at_").replaceAll("\\?", "_q_")
				.replaceAll("-", "_hp_").replaceAll("\\\\", "_bs_")
				.replaceAll("/", "_s_").replaceAll("\\*", "_ar_")
				.replaceAll("'", "_sq_").replaceAll("\"", "_dq_");
	}

	/**
	 * 判断zip文件是否完整
	 * 
	 * @param url
	 * @return
	 */
	public static boolean isZipValid(String url) {
		// Opening a ZipFile reads the archive's central directory, so a truncated or corrupt file
		// throws and yields false; a missing file yields false through the IOException branch.
		boolean flag = false;
		ZipFile zipFile = null;
		try {
			/*
			 * 当文件不完整时会抛出次异常
			 */
			zipFile = new ZipFile(url);
			flag = true;
		} catch (ZipException ze) {
			flag = false;
		} catch (IOException e) {
			flag = false;
		} finally {
			try {
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (IOException e) {
			}
		}
		return flag;
	}

	/**
	 * Returns -1 for a null or empty path, 0 when the file cannot be opened, and otherwise the
	 * value of available() on a freshly opened stream.
	 */
	public static int getFileSize(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return -1;
		}
		File file = new File(filePath);
		int size = 0;
		FileInputStream fis = null;
		if (file != null) {
			try {
				fis = new FileInputStream(file);
				size = fis.available();
			} catch (FileNotFoundException e) {
				Log.e(TAG, "an error occurred while getting file size ", e);
			} catch (IOException e) {
				Log.e(TAG, "an error occurred while getting file size ", e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return size;
	}

	public static String getDatabasePath(Context context, String databaseName) {
		return context.getDatabasePath(databaseName).getPath();
	}

	/**
	 * 获取应用目录
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppRootDirectory(Context context) {
		// Context.getDir creates the private directory when needed; every app-wide path below
		// starts from it.
		return context.getDir(APP_DIRECTORY_ROOT, Context.MODE_PRIVATE).getPath();
	}

	/**
	 * 获取下载文件路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getDownloadDirectory(Context context) {
		// Ends with a separator so a file name can be appended directly; getModelDirectory is
		// built the same way and holds the markers of extractZipFromAssets.
		return getAppRootDirectory(context) + File.separator
				+ APP_DIRECTORY_DOWNLOAD + File.separator;
	}

	/**
	 * 获取模型目录
	 * 
	 * @param context
	 * @return
	 */
	public static String getModelDirectory(Context context) {
		return getAppRootDirectory(context) + File.separator
				+ APP_DIRECTORY_MODEL + File.separator;
	}

	/**
	 * 获取用户目录
	 * 
	 * @param context
	 * @return
	 */
	public static String getUserRootDirectory(Context context) {
		// Returns the value left by the last createUserRootDirectory call; the context is not
		// used.
		return sUserRootDirectoryPath;
	}

	/**
	 * 获取用户档案路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getArchivesDirectory(Context context) {
		// Like the other per-user helpers, this only concatenates onto getUserRootDirectory and
		// creates no directory, so before any user directory exists it forms a path starting with
		// "null".
		return getUserRootDirectory(context) + File.separator
				+ APP_DIRECTORY_ARCHIVES + File.separator;
	}

	/**
	 * 获取用户语音路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getAudioDirectory(Context context) {
		return getUserRootDirectory(context) + File.separator
				+ APP_DIRECTORY_AUDIO + File.separator;
	}

	/**
	 * 获取用户行为层信息路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getBehaviorDirectory(Context context) {
		return getUserRootDirectory(context) + File.separator
				+ APP_DIRECTORY_BEHAVIOR + File.separator;
	}

	/**
	 * 获取用户下载路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getUserDownloadDirectory(Context context) {
		return getUserRootDirectory(context) + File.separator
				+ FileUtil.APP_DIRECTORY_DOWNLOAD + File.separator;
	}

	/**
	 * 获取头像下载路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getDownloadPhotoDirectory(Context context) {
		// Photos sit under the app-wide download directory, so avatar paths do not depend on
		// createUserRootDirectory.
		return getAppRootDirectory(context) + File.separator
				+ APP_DIRECTORY_DOWNLOAD + File.separator + "photo"
				+ File.separator;
	}

	/**
	 * 获取接收文件路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getDownloadFileDirectory(Context context) {
		return getAppRootDirectory(context) + File.separator
				+ APP_DIRECTORY_DOWNLOAD + File.separator + "file"
				+ File.separator;
	}

	/**
	 * 获取接收文件路径
	 *
	 * @param context
	 * @return
	 */
	public static String getDownloadFileDirectory1(Context context) {
		// Same path as getDownloadFileDirectory without the trailing separator, so the caller must
		// add one before a file name.
		return getAppRootDirectory(context) + File.separator
				+ APP_DIRECTORY_DOWNLOAD + File.separator + "file";
	}
}
