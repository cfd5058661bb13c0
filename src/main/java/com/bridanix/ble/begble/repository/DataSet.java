/*
 * Keeps the app's dataset and saved data behind one static holder. init picks the newest dataset
 * zip in the app's private files folder, or copies the zip bundled in raw resources when none is
 * newer, unpacks it into a versioned folder and makes sure six semicolon-separated files for saved
 * data exist. The dataset readers then build products, parameters, a token-to-text table and
 * density-matched images from that folder. Two background threads read a web address to find a
 * newer zip and download it, so a later init can unpack it. The saved-data methods append
 * header-plus-rows blocks, read back the first block with a matching header, and remove blocks by
 * rewriting the file through a .tmp copy; all of them depend on paths that init sets, so init must
 * run first.
 */
package com.bridanix.ble.begble.repository;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.bridanix.ble.begble.BLEProperty.Addresult;
import com.bridanix.ble.begble.BLEProperty.Device;
import com.bridanix.ble.begble.BLEProperty.DeviceList;
import com.bridanix.ble.begble.BLEProperty.Parameter;
import com.bridanix.ble.begble.BLEProperty.Product;
import com.bridanix.ble.begble.BLEProperty.Scene;
import com.bridanix.ble.begble.BLEProperty.SceneData;
import com.bridanix.ble.begble.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataSet {
    /**
     * These six paths name the CSV files that init places in workdir; they stay empty until init
     * runs, which is why every saved-data method depends on init having been called first.
     */
    private static String savedDataPath = "";
    private static String savedDevicePath = "";
    private static String savedScenePath = "";
    private static String savedAddressPath = "";
    private static String deviceDataPath = "";
    private static String userDataPath = "";
    /**
     * Folder holding the six saved-data CSV files; DownloadWebDataset also stores the fetched zip
     * here, and in the internal case this is the same folder that init scans for zips.
     */
    private static String workdir = "";
    /**
     * Folder of the unpacked dataset, ending with a slash so names such as devices.csv,
     * languages.csv or images/ can be appended directly; every dataset reader concatenates onto
     * it.
     */
    private static String datasetPath = "";
    // the host may point the update check elsewhere with the system property "datasetUpdateURL"
    private static String datasetUpdateURL = "http://update.vendor.example/birc_irapp/irapp.php?action=update";
    /**
     * Density suffix that stays empty until the first GetImage call computes it from the screen;
     * after that the same suffix is reused for every image.
     */
    private static String imageResolution = "";
    /**
     * Separate cached suffix for product images, filled on the first GetProductImage call with its
     * own table of values.
     */
    private static String productImageResolution = "";
    /**
     * Set by init and kept when a later init receives null; the readers return empty results while
     * it is still null, and the update threads use it to reach the connectivity service.
     */
    private static Context mContext = null;
    private static Activity mActivity = null;
    /**
     * Raw resource copied when no newer zip exists; the copy is named from prjDatasetVersion, so
     * the resource and this number must describe the same dataset.
     */
    private static int prjDataset = R.raw.dataset_v4;
    private static int prjDatasetVersion = 4;
    /**
     * Version of the internal dataset folder chosen by init; CheckForUpdate and IsUpdateAvailable
     * compare the web version against it. It is not changed when the developer folder replaces
     * datasetPath.
     */
    private static int datasetVersion = 0;
    /**
     * Set by init when the developer folder exists on external storage; CheckForUpdate then
     * returns without checking.
     */
    private static Boolean useDevDataset = false; // dataset on external storage
    /**
     * Version parsed from the server's first line by CheckForUpdate; it is 0 before any check,
     * while a check runs (it is reset at the start) and after any failure, so IsUpdateAvailable
     * reports false in those states.
     */
    private static Integer webVersion = 0;
    /**
     * Rows of [token, text] filled by LoadLanguage; Translate searches it in order, and each load
     * replaces the list rather than clearing it.
     */
    private static ArrayList<ArrayList<String>> language_table = new ArrayList<ArrayList<String>>();

    // ---------------------------------------------------------------------------------------------
    // ---- init Dataset ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    public static void init(Context context) {
        Log.v("Dataset", "===== Dataset.Init() =====");
        // A null context keeps the one stored by an earlier call, which lets the retry further
        // down call init again with the same argument; on the very first call a null context makes
        // the next line throw.
        if (context!=null)
            mContext = context;

        // The private files folder holds both the dataset zips and their unpacked folders; both
        // scans below find them by looking for names that contain "dataset".
        String internalPath = mContext.getFilesDir().getPath();

        // get list of all available dataset
        ArrayList<tDatasetList> allDatasets = getDatasetZipList(new File(internalPath));

        // get latest version
        tDatasetList latestVersion = new tDatasetList();
        // Starting at version 0 means any zip with a parsed version wins, and a folder with no
        // zips leaves version 0, which is below the bundled version and so triggers the copy
        // below.
        latestVersion.version = 0;
        latestVersion.name = "";
        for (tDatasetList d : allDatasets) {
            if (d.version > latestVersion.version) {
                latestVersion.version = d.version;
                latestVersion.name = d.name;
            }
        }

        // no newer zip available, copy the bundled dataset from raw resources
        if (latestVersion.version < prjDatasetVersion) {
            // The copy is named so that getDatasetZipList would parse the bundled version back,
            // e.g. dataset_v4.zip gives 4. Adding it to the list lets the cleanup below compare
            // older zips against it, and a zip already at the bundled version is reused rather
            // than copied again.
            latestVersion.name = "dataset_v" + prjDatasetVersion + ".zip";
            latestVersion.version = prjDatasetVersion;
            allDatasets.add(latestVersion);
            copyZip(mContext, internalPath + "/" + latestVersion.name);
        }

        // delete old zip files, only newest version remains
        if (allDatasets.size() > 1) {
            // Every listed zip older than the chosen one is deleted, e.g. with dataset_v4.zip and
            // dataset_v5.zip present only dataset_v5.zip stays; zips whose version failed to parse
            // count as 0 and go too.
            for (tDatasetList d : allDatasets) {
                if (d.version < latestVersion.version) {
                    File removeFile = new File(internalPath + "/" + d.name);
                    if (removeFile.exists())
                        removeFile.delete();
                }
            }
        }

        // get list of all available dataset folders
        ArrayList<tDatasetList> allDirs = getDatasetDirectoryList(new File(internalPath));

        // get latest version
        tDatasetList latestDir = new tDatasetList();
        // Same search over the unpacked folders; the highest version names the folder currently in
        // use.
        latestDir.name = "";
        latestDir.version = 0;
        for (tDatasetList d : allDirs) {
            if (d.version > latestDir.version) {
                latestDir.version = d.version;
                latestDir.name = d.name;
            }
        }

        // old dataset folder, delete all dataset folder and unzip new zip file
        if (latestDir.version < latestVersion.version) {
            Log.v("initDataset", "========== unzip dataset version " + latestVersion.version );
            // remove all dataset folder
            for (tDatasetList d : allDirs) {
                // A newest folder older than the newest zip means the zip has not been unpacked
                // yet; all dataset folders are deleted first so that only the freshly unpacked one
                // remains.
                DeleteRecursive(new File(internalPath+ "/" + d.name));
            }
            // unzip dataset zip file
            boolean unpacked = unpackZip(internalPath +"/", latestVersion.name);
            // The folder name is taken to be the zip name before its first dot, e.g.
            // dataset_v5.zip gives dataset_v5; the check below confirms that the zip really
            // created that folder.
            latestDir.name =  latestVersion.name.split("\\.")[0];
            latestDir.version = latestVersion.version;
            // a downloaded zip that does not unpack into its folder (cut short or corrupt) is
            // removed with what it left, and init starts again from the bundled dataset
            if ((!unpacked || !new File(internalPath + "/" + latestDir.name).isDirectory()) && latestVersion.version > prjDatasetVersion) {
                // Deleting the zip means the recursive init no longer sees it, so it copies and
                // unpacks the bundled dataset instead; the version test excludes the bundled zip
                // from this path, which keeps a failing bundled unpack from recursing.
                new File(internalPath + "/" + latestVersion.name).delete();
                DeleteRecursive(new File(internalPath + "/" + latestDir.name));
                init(context);
                return;
            }
        }

        // datasetPath and datasetVersion describe the chosen folder rather than the zip, so they
        // match what the readers actually open.
        datasetPath = internalPath +"/"+latestDir.name+"/";
        datasetVersion = latestDir.version;
        // External storage is checked for a developer dataset folder; when it exists it replaces
        // both the folder the dataset is read from and the folder where saved data lives.
        String path = Environment.getExternalStorageDirectory().getPath();

        File tmpDataset = new File(path, "BLE_DevDataset");
        File fSavedData;
        File fSavedDevice;
        File fSavedScene;
        File fSavedAddress;
        File fDeviceData;
        File fUserData;

        if (tmpDataset.exists() == true) {
            // With the developer folder, the dataset files and all six saved-data CSV files share
            // that one folder, while datasetVersion keeps the internal folder's version.
            useDevDataset = true;
            datasetPath = tmpDataset.getPath()+"/";
            Log.v("Dataset", "====== USE dev- dataset: "+datasetPath);
            fSavedData = new File(tmpDataset.getPath(), "savedData.csv");
            fSavedDevice = new File(tmpDataset.getPath(), "savedDevice.csv");
            fSavedScene = new File(tmpDataset.getPath(), "savedScene.csv");
            fSavedAddress = new File(tmpDataset.getPath(), "savedAddress.csv");
            fDeviceData = new File(tmpDataset.getPath(), "deviceData.csv");
            fUserData = new File(tmpDataset.getPath(), "userData.csv");
            workdir = tmpDataset.getPath();
        } else {
            // Otherwise the CSV files sit directly in the private files folder, beside the dataset
            // zip and its folder.
            Log.v("Dataset", "====== USE zip- dataset: "+datasetPath);
            fSavedData = new File(internalPath, "savedData.csv");
            fSavedDevice = new File(internalPath, "savedDevice.csv");
            fSavedScene = new File(internalPath, "savedScene.csv");
            fSavedAddress = new File(internalPath, "savedAddress.csv");
            fDeviceData = new File(internalPath, "deviceData.csv");
            fUserData = new File(internalPath, "userData.csv");
            workdir = internalPath;
        }

        // saved data file
        savedDataPath = fSavedData.getPath();
        // Each missing CSV file is created empty so that the readers, and the .tmp rewrite in the
        // remove methods, find a file; a failure here is only logged, and the path field is set
        // either way.
        if (fSavedData.exists()==false) {
            try {
                FileWriter f = new FileWriter(fSavedData);
                f.write("");
                f.close();
            } catch (Exception e) {
                Log.v("Dataset", "create savedDataFile exception = " + e);
            }
        }

        // saved device file
        savedDevicePath = fSavedDevice.getPath();
        if (fSavedDevice.exists()==false) {
            try {
                FileWriter f = new FileWriter(fSavedDevice);
                f.write("");
                f.close();
            } catch (Exception e) {
                Log.v("Dataset", "create savedDeviceFile exception = " + e);
            }
        }

        // saved scene file
        savedScenePath = fSavedScene.getPath();
        if (fSavedScene.exists()==false) {
            try {
                FileWriter f = new FileWriter(fSavedScene);
                f.write("");
                f.close();
            } catch (Exception e) {
                Log.v("Dataset", "create savedSceneFile exception = " + e);
            }
        }

        // saved address file
        savedAddressPath = fSavedAddress.getPath();
        if (fSavedAddress.exists()==false) {
            try {
                FileWriter f = new FileWriter(fSavedAddress);
                f.write("");
                f.close();
            } catch (Exception e) {
                Log.v("Dataset", "create savedAddressFile exception = " + e);
            }
        }

        // device data file
        deviceDataPath = fDeviceData.getPath();
        if (fDeviceData.exists()==false) {
            try {
                FileWriter f = new FileWriter(fDeviceData);
                f.write("");
                f.close();
            } catch (Exception e) {
                Log.v("Dataset", "create deviceDataFile exception = " + e);
            }
        }

        // user data file
        userDataPath = fUserData.getPath();
        // userData.csv is the last of the six; once init returns every path field is set, even
        // where creating the file failed.
        if (fUserData.exists()==false) {
            try {
                FileWriter f = new FileWriter(fUserData);
                f.write("");
                f.close();
            } catch (Exception e) {
                Log.v("Dataset", "create userData exception = " + e);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    static void DeleteRecursive (File fileOrDirectory)
    {
        // Children are removed first because File.delete only removes empty directories; a plain
        // file skips the loop and is deleted directly, and failed deletes are ignored.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

    // ---------------------------------------------------------------------------------------------

    static class tDatasetList {
        /**
         * Name and version of one zip or folder found by the scans; version 0 stands for a name
         * whose version could not be parsed.
         */
        String name;
        int version;
    }

    // ---------------------------------------------------------------------------------------------

    private static ArrayList<tDatasetList> getDatasetZipList (final File folder) {
        // Only files whose name contains "dataset" and whose second dot-separated part is exactly
        // "zip" are listed, so dataset_v5.zip and dataset_v5.zip.tmp qualify but dataset.v5.zip
        // does not.
        ArrayList<tDatasetList> result = new ArrayList<>();
        for (final File fileEntry : folder.listFiles()) {
            String filename = fileEntry.getName();
            if (fileEntry.isFile() == true && filename.contains("dataset") == true) {
                String[] fileSplit = filename.split("\\.");
                if (fileSplit.length > 1) {
                    if (fileSplit[1].equals("zip")) {
                        tDatasetList dl = new tDatasetList();
                        dl.name = filename;
                        dl.version = 0;
                        String[] n = fileSplit[0].split("_");
                        if (n.length > 1) {
                            // The version is the text after the first underscore minus its first
                            // character, e.g. dataset_v5 gives "v5" and then 5; dataset_v5_b also
                            // gives 5 because only part 1 is used, and text that does not parse
                            // leaves version 0.
                            String v = n[1].substring(1);
                            try {
                                dl.version = Integer.parseInt(v);
                            } catch (Exception ex) {}
                        }
                        result.add(dl);
                    }
                }
            }
        }
        return result;
    }

    private static ArrayList<tDatasetList> getDatasetDirectoryList (final File folder) {
        ArrayList<tDatasetList> result = new ArrayList<>();
        for (final File fileEntry : folder.listFiles()) {
            String filename = fileEntry.getName();
            if (fileEntry.isDirectory() == true && filename.contains("dataset") == true) {
                tDatasetList dl = new tDatasetList();
                dl.name = filename;
                dl.version = 0;
                // Folders get the same version parsing applied to the whole name, since they carry
                // no extension, e.g. dataset_v5 gives 5.
                String[] n = filename.split("_");
                if (n.length > 1) {
                    String v = n[1].substring(1);
                    try {
                        dl.version = Integer.parseInt(v);
                    } catch (Exception ex) {}
                }
                result.add(dl);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // copy bundled dataset zip from raw resources
    // ---------------------------------------------------------------------------------------------

    private static File copyZip(Context context, String dstpath) {
        // Streams the raw resource into dstpath in 1 KB chunks. An IOException is swallowed and
        // the File is returned either way; init ignores the return value and learns of problems
        // only when it unpacks.
        InputStream in = null;
        OutputStream out = null;
        File dstfile = null;
        try {
            in = context.getResources().openRawResource(prjDataset);
            dstfile = new File(dstpath);

            out = new FileOutputStream(dstfile);

            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
        } finally {
            try { in.close(); out.flush(); out.close();} catch (Exception e) {}
        }
        return dstfile;
    }

    private static boolean unpackZip(String path, String zipname)
    {
        // path must end with a separator because entry names are appended to it directly; init
        // passes the files folder plus "/".
        InputStream is;
        ZipInputStream zis;
        try {
            String filename;
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            // Canonical target folder plus a separator, so that the prefix test below rejects both
            // "../" escapes and a sibling folder whose name merely starts with the same text.
            String targetDir = new File(path).getCanonicalPath() + File.separator;

            while ((ze = zis.getNextEntry()) != null)
            {
                filename = ze.getName();

                // skip entries that would end up outside the target folder
                if (!new File(path + filename).getCanonicalPath().startsWith(targetDir)) {
                    zis.closeEntry();
                    continue;
                }

                // Directory entries are created together with their parents; file entries open
                // their output directly, so a file whose folder was not made by an earlier
                // directory entry throws and the whole unpack returns false.
                if (ze.isDirectory()) {
                    File fmd = new File(path + filename);
                    fmd.mkdirs();
                    continue;
                }

                FileOutputStream fout = new FileOutputStream(path + filename);

                // Reading from a ZipInputStream returns -1 at the end of the current entry, not of
                // the archive, so this loop copies exactly one entry.
                while ((count = zis.read(buffer)) != -1)
                {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
        }
        catch(IOException e)
        {
            // Any IOException, including one from an archive that is cut short or corrupt, ends
            // unpacking with false; files already written stay on disk, and init removes that
            // folder on its retry path.
            e.printStackTrace();
            return false;
        }

        // true means every entry was read without an I/O error; it says nothing about which folder
        // was created, which init checks for itself.
        return true;
    }

    public static void listFilesForFolder(final File folder) {
        // Logs every file and folder below the given folder, descending into each subfolder before
        // moving on.
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                Log.v("read dir:" , "dir = " + fileEntry.getPath());
                listFilesForFolder(fileEntry);
            } else {
                Log.v("read dir:" , "file = " + fileEntry.getPath());
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    public static int GetDatasetVersion() {
        // Version of the internal folder that init chose, 0 before init runs; while the developer
        // folder is in use this still reports the internal version.
        return datasetVersion;
    }

    public static Boolean IsUpdateAvailable() {
        // Meaningful only after a CheckForUpdate thread has finished: webVersion is 0 before,
        // during and after a failed check, which makes this false.
        return datasetVersion < webVersion;
    }

    public static void CheckForUpdate(Activity activity)
    {
        // No check is made while the developer folder is active, so webVersion keeps its previous
        // value.
        if (useDevDataset == true)
            return;

        // The network work runs on a new thread because Android forbids network I/O on the main
        // thread; results come back through webVersion and, when newer, a broadcast.
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Reset first, so IsUpdateAvailable cannot report an earlier result while this
                // check runs.
                webVersion = 0;

                try {
                    Log.v("checkForUpdate", "===== START CHECK FOR UPDATE");

                    // mContext, not the activity, supplies the connectivity service, so init must
                    // have run; without a connected network nothing is fetched and webVersion
                    // stays 0.
                    ConnectivityManager cm =
                            (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                    if (isConnected == true) {
                        URL updateURL = new URL(System.getProperty("datasetUpdateURL", datasetUpdateURL));
                        BufferedReader in = new BufferedReader(new InputStreamReader(updateURL.openStream()));
                        // Only the first line of the response is used; it is expected to be a path
                        // or URL ending in the zip's file name.
                        String readLine = in.readLine();

                        if (readLine != null) {
                            // Worked example: a line ending in /dataset_v5.zip gives the segment
                            // dataset_v5.zip, then dataset_v5, then ["dataset","v5"], and "v5"
                            // minus its first character parses to 5. A name without an underscore
                            // makes nameSplit[1] throw, and the catch turns that into webVersion
                            // 0.
                            String[] lineSplit = readLine.split("/");
                            String fileURL = lineSplit[lineSplit.length-1];
                            String[] nameSplit = fileURL.split("\\.")[0].split("_");
                            if (nameSplit[0].contains("dataset")) {
                                String v = nameSplit[1].substring(1);
                                // webVersion is stored even when it is not newer, so
                                // IsUpdateAvailable reflects the latest successful parse.
                                webVersion = Integer.parseInt(v);

                                // Receivers registered for this action learn of the update;
                                // nothing is sent when the versions are equal or the web version
                                // is older.
                                if (webVersion > datasetVersion) {
                                    Log.v("checkForUpdate", "===== SEND UPDATE AVAILABLE =====");
                                    Intent intent = new Intent("com.bridanix.ble.begble.DATASET_UPDATE_AVAILABLE");
                                    activity.sendBroadcast(intent);
                                }
                            }
                        }

                        in.close();
                    }
                } catch (Exception ex) {
                    Log.v("checkForUpdate", "     EXCEPTION " + ex);
                    // Any failure, from a missing network service to a malformed line, leaves
                    // webVersion at 0.
                    webVersion = 0;
                }
            }
        });

        t.start();
    }

    public static void DownloadWebDataset(Activity activity)
    {
        // Fetches the same first line as CheckForUpdate and downloads the file it names; it
        // neither looks at useDevDataset nor compares versions, so callers decide when to run it.
        Thread t = new Thread(new Runnable() {
            public void run() {
                String readLine;

                try {
                    Log.v("getUpdate", "===== START " );

                    ConnectivityManager cm =
                            (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                    if (isConnected == true) {
                        URL updateURL = new URL(System.getProperty("datasetUpdateURL", datasetUpdateURL));
                        BufferedReader in = new BufferedReader(new InputStreamReader(updateURL.openStream()));
                        readLine = in.readLine();
                        // The reader is closed before downloading because the download opens its
                        // own stream.
                        in.close();

                        // The line must contain "dataset_v" and is then used whole as the download
                        // URL, so it has to be a complete address, not just a file name.
                        if (readLine != null && readLine.contains("dataset_v")) {
                            Log.v("getUpdate", "download file " + readLine);

                            String[] lineSplit = readLine.split("/");
                            String fileURL = lineSplit[lineSplit.length-1];
                            // The zip is saved under its own name in workdir, e.g. dataset_v5.zip;
                            // in the internal case that is the folder init scans, so the next init
                            // finds the higher version, unpacks it and deletes the older zip.
                            String targetName = workdir + "/" + fileURL;
                            Log.v("getUpdate", " ... to  " + targetName);

                            File f = new File(fileURL);
                            if (f.exists())
                                f.delete();

                            int count;
                            URL url = new URL(readLine);
                            URLConnection conection = url.openConnection();
                            conection.connect();
                            // Bytes from url.openStream are copied in 1 KB chunks into the target,
                            // and FileOutputStream truncates any earlier file of that name.
                            InputStream input = new BufferedInputStream(url.openStream());
                            conection.getContentLength();

                            OutputStream output = new FileOutputStream(targetName);

                            byte data[] = new byte[1024];

                            while ((count = input.read(data)) != -1) {
                                output.write(data, 0, count);
                            }

                            output.flush();
                            output.close();
                            input.close();

                            Log.v("getUpdate", "===== UPDATE DONE  =====" );
                            // The done broadcast goes out only after the file is fully written and
                            // closed; the new data is not used until init runs again.
                            Intent intent = new Intent("com.bridanix.ble.begble.DATASET_UPDATE_DONE");
                            activity.sendBroadcast(intent);
                        }
                    }
                }
                catch (Exception ex) {
                    Log.v("getUpdate", "     EXCEPTION "+ ex);
                    // A failed download is only logged; webVersion is cleared, so
                    // IsUpdateAvailable reports false until the next check.
                    webVersion = 0;
                }
            }
        });

        t.start();
    }

    // load the language selected in the preferences
    public static void LoadLanguage(SharedPreferences sharedPreferences)
    {
        // The stored index points into GetSupportedLanguagesISO's array, where 0 is "auto"; an
        // index beyond its end, e.g. after switching to a dataset with fewer language columns,
        // falls back to 0.
        int language = sharedPreferences.getInt("language", 0);
        String[] languageisoNames = GetSupportedLanguagesISO();

        if (language >= languageisoNames.length)
            language = 0;

        // 0 = "auto": use default system language
        if (language != 0) {
            LoadLanguage(languageisoNames[language]);
        } else {
            // Locale.getLanguage gives a code such as "de"; if languages.csv has no column with
            // that code, LoadLanguage falls back to the first language column.
            LoadLanguage(Locale.getDefault().getLanguage());
        }
    }

    ///
    // language
    ///

    public static void LoadLanguage(String iniName)
    {
        Log.v("Dataset", "===== LoadLanguage "+iniName);

        String iniPath = datasetPath +"languages.csv";

        // The table is replaced before reading, so a missing file or any read error leaves it
        // empty, and Translate then returns every token unchanged.
        language_table = new ArrayList<ArrayList<String>>();
        BufferedReader bReader = null;

        try {
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(iniPath), "UTF-8"));
            String strLine = bReader.readLine();  // header with language iso codes
            // Column 1 is the default when iniName matches no header column, e.g. header
            // "KEY;en;de" with iniName "fr" selects the en column.
            int fsel = 1;

            // get filter id
            String[] strArr = strLine.split(";");
            // A header with a single column has no language at all; returning here leaves the
            // table empty.
            if(strArr.length < 2)
                return;

            for (int i=1; i<strArr.length; i++)
            {
                if (strArr[i].equals(iniName)) {
                    fsel = i;
                    break;
                }
            }

            strLine = bReader.readLine();  // skip key:displayName

            do {
                strLine = bReader.readLine();

                if (strLine != null)
                {
                    strArr = strLine.split(";");

                    // Rows too short to reach the chosen column are skipped, so a missing
                    // translation falls back to the token itself in Translate.
                    if (strArr.length > fsel && strArr[0] != "") {
                        ArrayList<String> line = new ArrayList<String>();
                        line.add(strArr[0]);    // Token
                        line.add(strArr[fsel]); // Text
                        language_table.add(line);
                    }
                }
            } while(strLine != null);

            bReader.close();
        }
        catch (Exception ex) {
            Log.v("LngTable", "Read File Exception: " + ex);
        }
    }

    public static String Translate(String token)
    {
        // Linear search in file order: when a token appears twice the first row wins, and an
        // unknown token is returned as it is, e.g. "LNG_X" stays "LNG_X".
        for (int i=0; i<language_table.size(); i++)
        {
            List<String> line = language_table.get(i);

            if (line.get(0).equals(token))
            {
                return line.get(1);
            }
        }
        return token;
    }

    public static String GetTextFromRadioValues(int param_val, String param_radio)
    {
        int pos = 0;
        String text;
        // The radio string is value=label pairs separated by commas, and splitting on both "=" and
        // "," gives alternating items, e.g. "0=LNG_OFF,1=LNG_ON" becomes
        // ["0","LNG_OFF","1","LNG_ON"], so param_val 1 returns Translate("LNG_ON").
        String[] opt = param_radio.split("[=,]");
        if (opt.length >= 2) {
            for (int i=0; i < opt.length; i += 2) {
                // A key that is not a number becomes -1, so it can only match a param_val of -1;
                // when nothing matches the result is the empty string.
                try {pos = Integer.parseInt(opt[i]);} catch (Exception e) {pos = -1;}
                if (pos == param_val && i+1 < opt.length) {
                    text = opt[i+1];
                    return Translate(text);
                }
            }
        }
        return "";
    }

    public static String[] GetSupportedLanguagesISO() {
        String iniPath = datasetPath + "languages.csv";

        try {
            BufferedReader in = new BufferedReader(new FileReader(iniPath));
            String strLine;
            String[] strSplit;
            String[] result;

            strLine = in.readLine();
            // Entry i equals header column i, the same index LoadLanguage uses, with column 0 (the
            // key column) replaced by "auto"; e.g. "KEY;en;de" gives ["auto","en","de"].
            strSplit = strLine.split(";");
            result = new String[strSplit.length];

            // default
            result[0] = "auto";

            // rest
            for (int i=1; i<strSplit.length; i++)
            {
                result[i] = strSplit[i];
            }
            in.close();
            return result;
        }
        catch (Exception ex) {
        }
        // If the file cannot be read, only "auto" is offered, which the preference loader maps to
        // the system language.
        return new String[] {"auto"};
    }

    public static String[] GetSupportedLanguagesName() {
        String iniPath = datasetPath + "languages.csv";

        try {
            BufferedReader in = new BufferedReader(new FileReader(iniPath));
            String strLine;
            String[] strSplit;
            String[] result;

            strLine = in.readLine(); // first line skip
            strLine = in.readLine();
            // Reads the display-name line, so entry i names the language of ISO entry i; the two
            // arrays line up as long as both lines have the same number of columns.
            strSplit = strLine.split(";");
            result = new String[strSplit.length];

            // default
            result[0] = Translate("LNG_LANGUAGE_AUTO");

            // rest
            for (int i=1; i<strSplit.length; i++)
            {
                result[i] = strSplit[i];
            }
            in.close();
            return result;
        }
        catch (Exception ex) {
        }
        // Entry 0 goes through Translate, so its text depends on the language loaded at call time;
        // with an empty table it is the token itself.
        return new String[] {Translate("LNG_LANGUAGE_AUTO")};
    }

    ///
    // Products
    ///
    public static List<Product> GetProductList()
    {
        List<Product> productList = new ArrayList<Product>();

        // Without init no dataset path is known, so an empty list is returned.
        if (mContext == null)
            return productList;

        // devices.csv holds PRODUCT rows, each followed by its param rows; only PRODUCT rows
        // matter here.
        String devicePath = datasetPath + "devices.csv";

        BufferedReader bReader = null;

        try {
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(devicePath), "UTF-8"));
            String strLine;

            int listCount = 0;
            strLine = bReader.readLine();

            do {
                if (strLine != null) {
                    String[] strArr = strLine.split(";");

                    if (strArr.length > 0 && strArr[0] != "") {
                        if (strArr[0].equals("PRODUCT")) {
                            // listCount counts every PRODUCT row, even one too short to become a
                            // product, so id is the product's 1-based position among PRODUCT rows
                            // and matches the counter GetParameterList uses; e.g. the third
                            // PRODUCT row gets id 3.
                            listCount++;

                            if (strArr.length >= 3) {
                                try {
                                    Product product = new Product();

                                    product.id = listCount;
                                    // Field 1 is not read; field 2 is the product name.
                                    product.Name = strArr[2];

                                    // SWVersion is read from field 3 only when the row has at
                                    // least five fields, so "PRODUCT;x;Name;1.2", with four
                                    // fields, gets 0.0.
                                    if (strArr.length > 4) {
                                        try {
                                            product.SWVersion = Double.parseDouble(strArr[3]);
                                        }
                                        catch (Exception e) {
                                            product.SWVersion = 0.0;
                                        }
                                    }
                                    else {
                                        product.SWVersion = 0.0;
                                    }

                                    // Field 5 sets maxIRBufSize, which falls back to 60 when the
                                    // field is absent or not an integer.
                                    if (strArr.length > 5) {
                                        try {
                                            product.maxIRBufSize = Integer.parseInt(strArr[5]);
                                        }
                                        catch (Exception e) {
                                            product.maxIRBufSize = 60;
                                        }
                                    }
                                    else {
                                        product.maxIRBufSize = 60;
                                    }

                                    productList.add(product);
                                } catch (Exception e) {}
                            }
                        }
                    }

                    // The next line is read inside the null check, so the do-while ends once
                    // readLine returns null; an empty file yields an empty list.
                    strLine = bReader.readLine();
                }
            } while(strLine != null);
            bReader.close();
        }
        catch (Exception e) {
            Log.v("CreateDatabase", "read file exception = " + e);
        }

        return productList;
    }

    @SuppressLint("NewApi")
    public static Product GetmProduct(String nameProduct) {
        // Parses devices.csv the same way as GetProductList before picking by name, so ids and
        // defaults agree with that list.
        List<Product> productList = new ArrayList<Product>();
        Product mProduct = new Product();
        if (mContext == null)
            return mProduct;

        String devicePath = datasetPath + "devices.csv";

        BufferedReader bReader = null;

        try {
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(devicePath), "UTF-8"));
            String strLine;

            int listCount = 0;
            strLine = bReader.readLine();

            do {
                if (strLine != null) {
                    String[] strArr = strLine.split(";");

                    if (strArr.length > 0 && strArr[0] != "") {
                        if (strArr[0].equals("PRODUCT")) {
                            listCount++;

                            if (strArr.length >= 3) {
                                try {
                                    Product product = new Product();
                                    product.id = listCount;
                                    product.Name = strArr[2];

                                    if (strArr.length > 4) {
                                        try {
                                            product.SWVersion = Double.parseDouble(strArr[3]);
                                        } catch (Exception e) {
                                            product.SWVersion = 0.0;
                                        }
                                    } else {
                                        product.SWVersion = 0.0;
                                    }

                                    if (strArr.length > 5) {
                                        try {
                                            product.maxIRBufSize = Integer.parseInt(strArr[5]);
                                        } catch (Exception e) {
                                            product.maxIRBufSize = 60;
                                        }
                                    } else {
                                        product.maxIRBufSize = 60;
                                    }

                                    productList.add(product);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                    strLine = bReader.readLine();
                }
            } while (strLine != null);
            bReader.close();
        } catch (Exception e) {
            Log.v("CreateDatabase", "read file exception = " + e);
        }

        // The first product whose name equals nameProduct is returned, and Objects.equals lets a
        // null name simply match nothing. Without a match the caller gets a fresh Product with its
        // class defaults, not null.
        for (Product product : productList) {
            if (Objects.equals(product.Name, nameProduct)){
                mProduct = product;
                break;
            }
        }

        return mProduct;
    }

    public static List<Parameter> GetParameterList(int product_id)
    {
        List<Parameter> parameterList = new ArrayList<Parameter>();

        if (mContext == null)
            return parameterList;

        // product_id is an id from GetProductList; each param row belongs to the latest PRODUCT
        // row above it.
        String devicePath = datasetPath + "devices.csv";

        BufferedReader bReader = null;

        try {
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(devicePath), "UTF-8"));
            String strLine;

            int listCount = 0;
            strLine = bReader.readLine();

            do {
                if (strLine != null) {
                    String[] strArr = strLine.split(";");

                    if (strArr.length > 0 && strArr[0] != "") {
                        if (strArr[0].equals("PRODUCT")) {
                            // Once the counter passes product_id, the requested product's rows are
                            // over and the scan stops early; param rows before the first PRODUCT
                            // row carry counter 0.
                            listCount++;

                            // get only for selected product
                            if (listCount > product_id)
                                break;
                        }
                        else if (strArr[0].equals("param")) {
                            // Rows need at least seven fields,
                            // "param;id;name;min;max;default;type", optionally followed by radio
                            // values and help text.
                            if (listCount == product_id && strArr.length > 6) {
                                try {
                                    Parameter parameter = new Parameter();

                                    parameter.Name = strArr[2];

                                    try {
                                        // An id written with a decimal point is scaled by ten and
                                        // truncated, e.g. "2.5" becomes 25, while "25" stays 25.
                                        if (strArr[1].contains("."))
                                            parameter.id = (int)(Float.parseFloat(strArr[1]) * 10.0F);
                                        else
                                            parameter.id = Integer.parseInt(strArr[1]);

                                        // min, max and default share one try with the id, so a
                                        // parse failure stops at that field and the later ones
                                        // keep Parameter's defaults; the row is still added.
                                        parameter.minValue = Integer.parseInt(strArr[3]);
                                        parameter.maxValue = Integer.parseInt(strArr[4]);
                                        parameter.defaultValue = Integer.parseInt(strArr[5]);
                                    }
                                    catch (Exception Ex) {
                                    }
                                    // Every parameter starts with Value -1, Changed false, Show
                                    // true and read-write access; only the type cases below narrow
                                    // the access.
                                    parameter.Value = -1;
                                    parameter.Changed = false;
                                    parameter.Show = true;
                                    parameter.ReadWriteOptions = Parameter.eReadWriteOptions.ReadWrite;

                                    // Type mapping: most READ_ variants take the value type of
                                    // their plain form but are read-only, RADIO_VALUE is handled
                                    // like RADIO, and an unknown type becomes a writable Value.
                                    if (strArr[6].equals("RADIO")) {
                                        parameter.ValueType = Parameter.eValueType.Radio;
                                    }
                                    else if (strArr[6].equals("READ_RADIO")) {
                                        parameter.ValueType = Parameter.eValueType.Radio;
                                        parameter.ReadWriteOptions = Parameter.eReadWriteOptions.ReadOnly;
                                    }
                                    else if (strArr[6].equals("PERCENTAGE")) {
                                        parameter.ValueType = Parameter.eValueType.Percentage;
                                    }
                                    else if (strArr[6].equals("PERCENTAGE_VALUE")) {
                                        parameter.ValueType = Parameter.eValueType.PercentageValue;
                                    }
                                    else if (strArr[6].equals("LUX")) {
                                        parameter.ValueType = Parameter.eValueType.Lux;
                                    }
                                    else if (strArr[6].equals("READ_LUX")) {
                                        parameter.ValueType = Parameter.eValueType.Lux;
                                        parameter.ReadWriteOptions = Parameter.eReadWriteOptions.ReadOnly;
                                    }
                                    else if (strArr[6].equals("TIME_SECONDS")) {
                                        parameter.ValueType = Parameter.eValueType.TimeSeconds;
                                    }
                                    else if (strArr[6].equals("READ_TIME_SECONDS")) {
                                        parameter.ValueType = Parameter.eValueType.TimeSeconds;
                                        parameter.ReadWriteOptions = Parameter.eReadWriteOptions.ReadOnly;
                                    }
                                    else if (strArr[6].equals("READ_DAYS")) {
                                        parameter.ValueType = Parameter.eValueType.Days;
                                        parameter.ReadWriteOptions = Parameter.eReadWriteOptions.ReadOnly;
                                    }
                                    else if (strArr[6].equals("CURRENT_DATE")) {
                                        parameter.ValueType = Parameter.eValueType.CurrentDate;
                                        // Date and time types replace the CSV maximum with
                                        // 0xFFFFFF (16777215), whatever the row said.
                                        parameter.maxValue = 0xFFFFFF;
                                    }
                                    else if (strArr[6].equals("CURRENT_TIME")) {
                                        parameter.ValueType = Parameter.eValueType.CurrentTime;
                                        parameter.maxValue = 0xFFFFFF;
                                    }
                                    else if (strArr[6].equals("READ_DATE")) {
                                        parameter.ValueType = Parameter.eValueType.Date;
                                        parameter.ReadWriteOptions = Parameter.eReadWriteOptions.ReadOnly;
                                        parameter.maxValue = 0xFFFFFF;
                                    }
                                    else if (strArr[6].equals("READ_TIME")) {
                                        parameter.ValueType = Parameter.eValueType.Time;
                                        parameter.ReadWriteOptions = Parameter.eReadWriteOptions.ReadOnly;
                                        parameter.maxValue = 0xFFFFFF;
                                    }
                                    else if (strArr[6].equals("READ_WRITE_TIME")) {
                                        parameter.ValueType = Parameter.eValueType.Time;
                                        parameter.maxValue = 0xFFFFFF;
                                    }
                                    else if (strArr[6].equals("TITLE")) {
                                        parameter.ValueType = Parameter.eValueType.Title;
                                        parameter.ReadWriteOptions = Parameter.eReadWriteOptions.ReadOnly;
                                    }
                                    else if (strArr[6].equals("SW_VERSION")) {
                                        parameter.ValueType = Parameter.eValueType.SWVersion;
                                        parameter.ReadWriteOptions = Parameter.eReadWriteOptions.ReadOnly;
                                    }
                                    else if (strArr[6].equals("VALUE_RADIO")) {
                                        parameter.ValueType = Parameter.eValueType.ValueRadio;
                                        parameter.ReadWriteOptions = Parameter.eReadWriteOptions.ReadWrite;
                                    }
                                    else if (strArr[6].equals("READ_VALUE")) {
                                        parameter.ValueType = Parameter.eValueType.Value;
                                        parameter.ReadWriteOptions = Parameter.eReadWriteOptions.ReadOnly;
                                    }
                                    else if (strArr[6].equals("SWITCH")) {
                                        parameter.ValueType = Parameter.eValueType.Switch;
                                        parameter.ReadWriteOptions = Parameter.eReadWriteOptions.ReadWrite;
                                    }
                                    else if (strArr[6].equals("RADIO_VALUE")) {
                                        parameter.ValueType = Parameter.eValueType.Radio;
                                    }
                                    else {
                                        parameter.ValueType = Parameter.eValueType.Value;
                                    }

                                    // Field 7 is the radio string that GetTextFromRadioValues
                                    // parses, and field 8 is the help text; both are left unset
                                    // when the row is shorter.
                                    if (strArr.length > 7)
                                        parameter.RadioValues = strArr[7];

                                    if (strArr.length > 8) {
                                            parameter.HelpText = strArr[8];
                                    }

                                    parameterList.add(parameter);
                                }
                                catch (Exception ex) {}
                            }
                        }
                    }

                    strLine = bReader.readLine();
                }
            } while(strLine != null);
            bReader.close();
        }
        catch (Exception e) {
            Log.v("GetParameterList", "read file exception = " + e);
        }

        return parameterList;
    }

    public static Bitmap GetImage(String imageFile)
    {
        String imagePath = imageFile;

        if (mContext != null) {
            // The density bucket is computed once and cached; e.g. densityDpi 480 falls in the ">=
            // 320" branch and gives "_108", so a name x loads images/x_108.png.
            if (imageResolution.equals("")) {
                float imgDpi = mContext.getResources().getDisplayMetrics().densityDpi;

                if (imgDpi >= 640.0)
                    imageResolution = "_144";
                else if (imgDpi >= 320.0)
                    imageResolution = "_108";
                else if (imgDpi >=  240.0 )
                    imageResolution = "_72";
                else if (imgDpi >= 160.0 )
                    imageResolution = "_54";
                else
                    imageResolution = "_36";
            }

            // A missing file, or a call before init, returns null after logging the path;
            // BitmapFactory.decodeFile can also return null for a file it cannot decode.
            imagePath = datasetPath +"images/" + imageFile + imageResolution + ".png";

            File imgFile = new File(imagePath);
            if (imgFile.exists())
                return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }

        Log.v("GetImage", "file not found, path = " + imagePath);
        return null;
    }

    public static Bitmap GetProductImage(String imageFile)
    {
        String imagePath = imageFile;

        if (mContext != null) {
            // Same scheme as GetImage with its own cache and suffix table for productImages; e.g.
            // densityDpi 640 gives "_108" here but "_144" in GetImage.
            if (productImageResolution.equals("")) {
                float imgDpi = mContext.getResources().getDisplayMetrics().densityDpi;

                if (imgDpi >= 640.0)
                    productImageResolution = "_108";
                else if (imgDpi >= 320.0)
                    productImageResolution = "_96";
                else if (imgDpi >= 240.0)
                    productImageResolution = "_72";
                else if (imgDpi >= 160.0)
                    productImageResolution = "_48";
                else
                    productImageResolution = "_36";
            }

            imagePath = datasetPath +"productImages/" + imageFile + productImageResolution + ".png";

            File imgFile = new File(imagePath);
            if (imgFile.exists())
                return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }

        Log.v("GetProductImage", "file not found, path = " + imagePath);
        return null;
    }

    ///
    // Saved Data
    ///

    public static class SavedConfiguration {
        /**
         * One SAVE header of savedData.csv; partNumber, SoftwareVersion, Name and productName
         * together identify a configuration for getSavedValues and removeSavedConfiguration.
         */
        public Integer partNumber = 0;
        public Double SoftwareVersion = 0.0;
        public String Name = "";
        public String productName = "";
    }

    public static class SavedValue {
        /**
         * One PARAM row: a parameter id and the value stored for it.
         */
        public Integer parameterID = 0;
        public Integer parameterValue = 0;
    }

    public static List<SavedConfiguration> getSavedConfigurations(Product mProduct)
    {
        List<SavedConfiguration> result = new ArrayList<SavedConfiguration>();

        if (mContext == null)
            return result;

        BufferedReader bReader = null;
        String uLine;

        try {
            // savedData.csv holds blocks of "SAVE;name;partNumber;swVersion;productName" followed
            // by "PARAM;id;value" rows, as written by addSavedConfiguration.
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(savedDataPath), "UTF-8"));
            // read first line to get loop started
            uLine = bReader.readLine();

            do {
                if (uLine != null) {
                    String[] uCSV = uLine.split(";");

                    if (uCSV.length > 2) {
                        if (uCSV[0].equals("SAVE")) {
                            int partNo = 0;
                            double swVersion = 0;
                            String product = "";
                            try {
                                // A SAVE row with fewer than five fields throws here and is
                                // skipped. The version must equal the product's exactly as a
                                // double, so 1.2 and 1.20 match but 1.2 and 1.21 do not.
                                partNo = Integer.parseInt(uCSV[2]);
                                swVersion = Double.parseDouble(uCSV[3]);
                                product = uCSV[4];

                                // Only configurations of this product name, part number and
                                // software version are listed, in file order; names may repeat,
                                // since adding never checks for them.
                                if (partNo == mProduct.PartNumber && swVersion == mProduct.SWVersion && product.equals(mProduct.Name)) {
                                    SavedConfiguration newSavedConfiguration = new SavedConfiguration();
                                    newSavedConfiguration.Name = uCSV[1];
                                    newSavedConfiguration.productName = product;
                                    newSavedConfiguration.partNumber = mProduct.PartNumber;
                                    newSavedConfiguration.SoftwareVersion = swVersion;
                                    result.add(newSavedConfiguration);
                                }
                            } catch (Exception e) {}
                        }
                    }
                    uLine = bReader.readLine();
                }
            } while(uLine != null);
            bReader.close();
        }
        catch (Exception ex) {
        }

        return result;
    }

    public static List<SavedValue> getSavedValues(SavedConfiguration configuration)
    {
        List<SavedValue> savedValuesList = new ArrayList<SavedValue>();

        if (mContext == null)
            return savedValuesList;

        BufferedReader bReader = null;
        String uLine;

        try {
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(savedDataPath), "UTF-8"));
            uLine = bReader.readLine();
            // The act* variables hold the fields of the last SAVE header seen; the match test
            // below runs on every line and succeeds on the header line itself, whose field 1 is
            // the configuration name.
            int actPartNo = 0;
            double actSWVersion = 0;
            String actPrdName = "";

            do {
                if (uLine != null) {
                    String[] uCSV = uLine.split(";");

                    if (uCSV.length > 2) {
                        if (uCSV[0].equals("SAVE")) {
                            // These parses sit outside any inner try, so a SAVE row with a
                            // non-numeric part number or version, or too few fields, ends the
                            // whole scan through the outer catch, as does a line with a single
                            // field reaching the name test.
                            actPartNo = Integer.parseInt(uCSV[2]);
                            actSWVersion = Double.parseDouble(uCSV[3]);
                            actPrdName = uCSV[4];
                        }
                    }

                    if (actPartNo == configuration.partNumber && actSWVersion == configuration.SoftwareVersion && uCSV[1].equals(configuration.Name) &&
                        actPrdName.equals(configuration.productName)) {
                        // Rows after the header are taken while they are PARAM rows with at least
                        // three fields; the first other row ends both the block and the scan, so
                        // only the first matching configuration is read.
                        uLine = bReader.readLine();
                        while (uLine != null) {
                            // get parameters
                            uCSV = uLine.split(";");

                            if (uCSV.length > 2 && uCSV[0].equals("PARAM")) {
                                try {
                                    SavedValue newValue = new SavedValue();
                                    newValue.parameterID = Integer.parseInt(uCSV[1]);
                                    newValue.parameterValue = Integer.parseInt(uCSV[2]);
                                    // A PARAM row whose id or value is not an integer is skipped
                                    // without ending the block.
                                    savedValuesList.add(newValue);
                                } catch (Exception e) {}
                            } else {
                                break;
                            }
                            uLine = bReader.readLine();
                        }
                        // we got it
                        break;
                    }
                    else {
                        // get next block
                        uLine = bReader.readLine();
                    }
                }
            } while(uLine != null);
            bReader.close();
        }
        catch (Exception ex) {
            Log.v("getSavedConfigurations", "read file exception = " + ex);
        }

        return savedValuesList;
    }

    public static void removeSavedConfiguration(SavedConfiguration configuration)
    {
        if (mContext == null)
            return;

        try {
            FileWriter f;
            BufferedReader bReader;
            String uLine;

            String tmpPath = savedDataPath +".tmp";

            // The file is rewritten by moving it to .tmp, creating a new file at the old path and
            // copying everything except the matching block back; the .tmp file is deleted at the
            // end.
            File dFile = new File(savedDataPath);
            File tFile = new File(tmpPath);
            dFile.renameTo(tFile);

            f = new FileWriter(savedDataPath , true);
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(tmpPath), "UTF-8"));

            // copy all lines except the matching block into the new file
            uLine = bReader.readLine();

            // copy being true means the current line belongs to the block being dropped;
            // removeDone stops matching after the first block, so only one block is removed.
            Boolean copy = false;
            Boolean removeDone = false;

            while (uLine != null) {
                if (removeDone == false) {
                    String[] uCSV = uLine.split(";");

                    if (uCSV.length > 2) {
                        if (uCSV[0].equals("SAVE")) {
                            int p = Integer.parseInt(uCSV[2]);
                            Double v = Double.parseDouble(uCSV[3]);
                            String n = uCSV[4];

                            if (p == configuration.partNumber && v.equals(configuration.SoftwareVersion) && uCSV[1].equals(configuration.Name) &&
                                n.equals(configuration.productName)) {
                                // The matching header is consumed here and never written; if it is
                                // the last line, the loop ends at once.
                                uLine = bReader.readLine();
                                if (uLine == null)
                                    break;
                                copy = true;
                            }
                        }
                    }
                }

                // The first line that is not a PARAM row ends the block, is written below, and
                // later lines are copied unchanged; e.g. SAVE A, PARAM, PARAM, SAVE B keeps only
                // SAVE B and what follows it.
                if (copy == true) {
                    String[] uCSV = uLine.split(";");
                    if (uCSV.length <= 2 || uCSV[0].equals("PARAM") == false) {
                        copy = false;
                        removeDone = true;
                    }
                }

                // Lines are written with CRLF endings, the same as addSavedConfiguration uses.
                if (copy == false)
                    f.write(uLine + "\r\n");

                uLine = bReader.readLine();
            }

            f.close();
            bReader.close();
            tFile.delete();
        }
        catch (Exception ex) {
            Log.v("removeConfig", "read file exception = " + ex);
        }
    }

    public static void addSavedConfiguration(String newConfigurationName, Product mProduct, List<SavedValue> values)
    {
        try {
            // Appends a new block at the end without checking for an existing one of the same
            // name; before init the path is empty, so opening fails and this is only logged.
            FileWriter f = new FileWriter(savedDataPath, true);

            // write header
            f.write("SAVE" + ";" + newConfigurationName + ";" + mProduct.PartNumber + ";" + mProduct.SWVersion + ";" + mProduct.Name + "\r\n");

            // write values
            for (SavedValue v : values) {
                // One PARAM row per value, in list order; an empty list writes a header with no
                // rows, which getSavedValues reads back as an empty list.
                f.write("PARAM" + ";" + v.parameterID + ";" + v.parameterValue + "\r\n");
            }

            f.close();
        }
        catch (Exception ex) {
            Log.v("Dataset", "createSavedConfiguration, exception = " + ex);
        }
    }

    /**
     * Add Devices
     */
    public static void addSavedDevice(String address, List<Device> results) {

        try {
            // savedDevice.csv block: "BLUETOOTH;address" followed by one
            // "DEVICE;name;defaultValue;flag;shortAdd" row per device. A second block for the same
            // address leaves the first in place, and getSavedAdd and removeSavedDevice stop at the
            // first, so replacing a block means removing it first; failures are ignored without
            // logging.
            FileWriter f = new FileWriter(savedDevicePath, true);

            // write header
            f.write("BLUETOOTH" + ";" + address + "\r\n");

            // write list
            for (Device v : results) {
                f.write("DEVICE" + ";" + v.Name + ";" + v.DefaultValue + ";" + v.DeviceFlag + ";" + v.ShortAdd + "\r\n");
            }

            f.close();
        }
        catch (Exception ex) {

        }
    }

    /**
     * remove saved Devices
     */
    public static void removeSavedDevice(String address)
    {
        if (mContext == null)
            return;

        try {
            FileWriter f;
            BufferedReader bReader;
            String uLine;

            String tmpPath = savedDevicePath +".tmp";

            // Same .tmp rewrite as removeSavedConfiguration, matching "BLUETOOTH;address" headers;
            // the block ends at the first row that is not a DEVICE row with at least three fields.
            File dFile = new File(savedDevicePath);
            File tFile = new File(tmpPath);
            dFile.renameTo(tFile);

            f = new FileWriter(savedDevicePath , true);
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(tmpPath), "UTF-8"));

            // copy all lines except the matching block into the new file
            uLine = bReader.readLine();

            Boolean copy = false;
            Boolean removeDone = false;

            while (uLine != null) {
                if (removeDone == false) {
                    String[] uCSV = uLine.split(";");

                    if (uCSV.length > 1) {
                        if (uCSV[0].equals("BLUETOOTH")) {
                            String n = uCSV[1];
                            // Only the first block for this address is removed; any later block
                            // for it stays.
                            if ( n.equals(address)) {
                                uLine = bReader.readLine();
                                if (uLine == null)
                                    break;
                                copy = true;
                            }
                        }
                    }
                }

                if (copy == true) {
                    String[] uCSV = uLine.split(";");
                    if (uCSV.length <= 2 || uCSV[0].equals("DEVICE") == false) {
                        copy = false;
                        removeDone = true;
                    }
                }

                if (copy == false)
                    f.write(uLine + "\r\n");

                uLine = bReader.readLine();
            }

            f.close();
            bReader.close();
            tFile.delete();
        }
        catch (Exception ex) {
            Log.v("removeConfig", "read file exception = " + ex);
        }
    }

    public static List<Addresult> getSavedAdd(String macAdd) {
        List<Addresult> deviceList = new ArrayList<Addresult>();

        if (mContext == null)
            return deviceList;

        BufferedReader bReader = null;
        String uLine;

        try {
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(savedDevicePath), "UTF-8"));
            uLine = bReader.readLine();
            // actMac follows the latest BLUETOOTH header; the test runs on the header line itself,
            // so the rows after it are read right away.
            String actMac = "";

            do {
                if (uLine != null) {
                    String[] uCSV = uLine.split(";");

                    if (uCSV.length > 1) {
                        if (uCSV[0].equals("BLUETOOTH")) {
                            actMac = uCSV[1];
                        }
                    }

                    if (actMac.equals(macAdd)) {
                        uLine = bReader.readLine();
                        while (uLine != null) {
                            // get parameters
                            uCSV = uLine.split(";");

                            // Only fields 1 and 2 of each DEVICE row are used, the name as
                            // SerialID and the default value; rows whose value is not an integer
                            // are skipped.
                            if (uCSV.length > 2 && uCSV[0].equals("DEVICE")) {
                                try {
                                    Addresult results = new Addresult();
                                    results.SerialID = uCSV[1];
                                    results.DefultValue = Integer.parseInt(uCSV[2]);
                                    deviceList.add(results);
                                } catch (Exception e) {
                                }
                            } else {
                                break;
                            }
                            uLine = bReader.readLine();
                        }
                        // we got it
                        break;
                    }
                    else {
                        // get next block
                        uLine = bReader.readLine();
                    }
                }
            } while(uLine != null);
            bReader.close();
        }
        catch (Exception ex) {
            Log.v("getSavedConfigurations", "read file exception = " + ex);
        }

        return deviceList;
    }

    /**
     * Add Scene
     */
    public static void addSavedScene(String Name, String macAdd, List<Addresult> results) {

        try {
            // savedScene.csv block: "SCENE;name;address" followed by "LAMP;serialID;value" rows. A
            // scene is identified by name and address together, so the same name may exist under
            // different addresses.
            FileWriter f = new FileWriter(savedScenePath, true);

            // write header
            f.write("SCENE" + ";" + Name + ";" + macAdd + "\r\n");

            // write list
            for (Addresult v : results) {
                f.write("LAMP" + ";" + v.SerialID + ";" + v.DefultValue + "\r\n");
            }

            f.close();
        }
        catch (Exception ex) {

        }
    }

    /**
     * remove saved Scene
     */
    public static void removeSavedScene(String name, String macAdd)
    {
        if (mContext == null)
            return;

        try {
            FileWriter f;
            BufferedReader bReader;
            String uLine;

            String tmpPath = savedScenePath +".tmp";

            File dFile = new File(savedScenePath);
            File tFile = new File(tmpPath);
            dFile.renameTo(tFile);

            f = new FileWriter(savedScenePath , true);
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(tmpPath), "UTF-8"));

            // copy all lines except the matching block into the new file
            uLine = bReader.readLine();

            Boolean copy = false;
            Boolean removeDone = false;

            while (uLine != null) {
                if (removeDone == false) {
                    String[] uCSV = uLine.split(";");

                    if (uCSV.length > 2) {
                        if (uCSV[0].equals("SCENE")) {
                            String n = uCSV[1];
                            String a = uCSV[2];

                            // Both address and name must match; only the first such scene is
                            // removed, and its block ends at the first row that is not a LAMP row
                            // with at least three fields.
                            if (a.equals(macAdd) && name.equals(n)) {
                                uLine = bReader.readLine();
                                if (uLine == null)
                                    break;
                                copy = true;
                            }
                        }
                    }
                }

                if (copy == true) {
                    String[] uCSV = uLine.split(";");
                    if (uCSV.length <= 2 || uCSV[0].equals("LAMP") == false) {
                        copy = false;
                        removeDone = true;
                    }
                }

                if (copy == false)
                    f.write(uLine + "\r\n");

                uLine = bReader.readLine();
            }

            f.close();
            bReader.close();
            tFile.delete();
        }
        catch (Exception ex) {
            Log.v("removeConfig", "read file exception = " + ex);
        }
    }

    /**
     * remove scene per Mac Adress
     */
    public static void removeSavedScene(String macAdd)
    {
        if (mContext == null)
            return;

        try {
            FileWriter f;
            BufferedReader bReader;
            String uLine;

            String tmpPath = savedScenePath +".tmp";

            File dFile = new File(savedScenePath);
            File tFile = new File(tmpPath);
            dFile.renameTo(tFile);

            f = new FileWriter(savedScenePath , true);
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(tmpPath), "UTF-8"));

            // copy all lines except the matching blocks into the new file
            uLine = bReader.readLine();

            Boolean copy = false;
            // removeDone is never set in this variant, so matching stays active across the whole
            // file and every block with this address is dropped; e.g. SCENE a;X, LAMP, SCENE b;X,
            // LAMP, SCENE c;Y keeps only SCENE c.
            Boolean removeDone = false;

            while (uLine != null) {
                if (removeDone == false) {
                    String[] uCSV = uLine.split(";");

                    if (uCSV.length > 2) {
                        if (uCSV[0].equals("SCENE")) {
                            String n = uCSV[1];
                            String a = uCSV[2];

                            if (a.equals(macAdd)) {
                                uLine = bReader.readLine();
                                if (uLine == null)
                                    break;
                                copy = true;
                            }
                        }
                    }
                }

                if (copy == true) {
                    String[] uCSV = uLine.split(";");
                    if (uCSV.length <= 2 || uCSV[0].equals("LAMP") == false) {
                        // every scene of the address goes: the block ends here unless this line
                        // starts the next one, and later ones are matched above
                        copy = uCSV.length > 2 && uCSV[0].equals("SCENE") && uCSV[2].equals(macAdd);
                    }
                }

                if (copy == false)
                    f.write(uLine + "\r\n");

                uLine = bReader.readLine();
            }

            f.close();
            bReader.close();
            tFile.delete();
        }
        catch (Exception ex) {
            Log.v("removeConfig", "read file exception = " + ex);
        }
    }

    public static List<Addresult> getSavedScene(String namescene, String macAdd) {
        List<Addresult> deviceList = new ArrayList<Addresult>();

        if (mContext == null)
            return deviceList;

        BufferedReader bReader = null;
        String uLine;

        try {
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(savedScenePath), "UTF-8"));
            uLine = bReader.readLine();
            // actName and actMac follow the latest SCENE header; the block is read when both
            // match, starting right after that header.
            String actMac = "";
            String actName = "";

            do {
                if (uLine != null) {
                    String[] uCSV = uLine.split(";");

                    if (uCSV.length > 1) {
                        if (uCSV[0].equals("SCENE")) {
                            actName = uCSV[1];
                            actMac = uCSV[2];

                        }
                    }

                    if (actMac.equals(macAdd) && actName.equals(namescene)) {
                        uLine = bReader.readLine();
                        while (uLine != null) {
                            // get parameters
                            uCSV = uLine.split(";");

                            // LAMP rows give SerialID and value; the block ends at the first other
                            // row, and only the first matching scene is returned.
                            if (uCSV.length > 2 && uCSV[0].equals("LAMP")) {
                                try {
                                    Addresult results = new Addresult();
                                    results.SerialID = uCSV[1];
                                    results.DefultValue = Integer.parseInt(uCSV[2]);
                                    deviceList.add(results);
                                } catch (Exception e) {
                                }
                            } else {
                                break;
                            }
                            uLine = bReader.readLine();
                        }
                        // we got it
                        break;
                    }
                    else {
                        // get next block
                        uLine = bReader.readLine();
                    }
                }
            } while(uLine != null);
            bReader.close();
        }
        catch (Exception ex) {
            Log.v("getSavedConfigurations", "read file exception = " + ex);
        }

        return deviceList;
    }

    public static List<Scene> getSceneValues(String address)
    {
        List<Scene> list = new ArrayList<Scene>();

        if (mContext == null)
            return list;

        BufferedReader bReader = null;
        String uLine;

        try {
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(savedScenePath), "UTF-8"));
            // read first line to get loop started
            uLine = bReader.readLine();

            do {
                if (uLine != null) {
                    String[] uCSV = uLine.split(";");

                    // Lists the scene headers for this address in file order; LAMP rows are
                    // ignored here, and a scene's lamps come from getSavedScene.
                    if (uCSV.length > 2) {
                        if (uCSV[0].equals("SCENE")) {
                            String macAdd = uCSV[2];
                            String savename = uCSV[1];

                            if (macAdd.equals(address)) {
                                try {
                                    Scene newSavedConfiguration = new Scene();
                                    newSavedConfiguration.Name = savename;
                                    newSavedConfiguration.macAdd = macAdd;
                                    list.add(newSavedConfiguration);
                                } catch (Exception e) {}
                            }
                        }
                    }

                    uLine = bReader.readLine();
                }
            } while(uLine != null);
            bReader.close();
        }
        catch (Exception ex) {
            Log.v("getSavedConfigurations", "read file exception = " + ex);
        }

        return list;
    }

    /**
     * saved address for the config
     */
    public static void addAddressResult(String address, List<Addresult> results) {

        try {
            // savedAddress.csv block: "BLUETOOTH;address" followed by
            // "DEVICE;serialID;shortAdd;deviceType;location" rows; like the other add methods it
            // appends and ignores failures.
            FileWriter f = new FileWriter(savedAddressPath, true);

            // write header
            f.write("BLUETOOTH" + ";" + address + "\r\n");

            // write list
            for (Addresult v : results) {
                f.write("DEVICE" + ";" + v.SerialID + ";" + v.ShortAdd + ";" + v.DeviceType + ";" + v.Location + "\r\n");
            }

            f.close();
        }
        catch (Exception ex) {

        }
    }

    /**
     * remove saved address
     */
    public static void removeAddressResult(String address)
    {
        if (mContext == null)
            return;

        try {
            FileWriter f;
            BufferedReader bReader;
            String uLine;

            String tmpPath = savedAddressPath +".tmp";

            // Same single-block .tmp rewrite as removeSavedDevice, applied to savedAddress.csv.
            File dFile = new File(savedAddressPath);
            File tFile = new File(tmpPath);
            dFile.renameTo(tFile);

            f = new FileWriter(savedAddressPath , true);
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(tmpPath), "UTF-8"));

            // copy all lines except the matching block into the new file
            uLine = bReader.readLine();

            Boolean copy = false;
            Boolean removeDone = false;

            while (uLine != null) {
                if (removeDone == false) {
                    String[] uCSV = uLine.split(";");

                    if (uCSV.length > 1) {
                        if (uCSV[0].equals("BLUETOOTH")) {
                            String n = uCSV[1];
                            if ( n.equals(address)) {
                                uLine = bReader.readLine();
                                if (uLine == null)
                                    break;
                                copy = true;
                            }
                        }
                    }
                }

                if (copy == true) {
                    String[] uCSV = uLine.split(";");
                    if (uCSV.length <= 2 || uCSV[0].equals("DEVICE") == false) {
                        copy = false;
                        removeDone = true;
                    }
                }

                if (copy == false)
                    f.write(uLine + "\r\n");

                uLine = bReader.readLine();
            }

            f.close();
            bReader.close();
            tFile.delete();
        }
        catch (Exception ex) {
            Log.v("removeConfig", "read file exception = " + ex);
        }
    }

    /**
     * get saved address
     */
    public static List<Addresult> getAddressResult(String address) {
        List<Addresult> deviceList = new ArrayList<Addresult>();

        if (mContext == null)
            return deviceList;

        BufferedReader bReader = null;
        String uLine;

        try {
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(savedAddressPath), "UTF-8"));
            uLine = bReader.readLine();
            String actAdd = "";

            do {
                if (uLine != null) {
                    String[] uCSV = uLine.split(";");

                    if (uCSV.length > 1) {
                        if (uCSV[0].equals("BLUETOOTH")) {
                            actAdd = uCSV[1];
                        }
                    }

                    if (actAdd.equals(address)) {
                        uLine = bReader.readLine();
                        while (uLine != null) {
                            // get parameters
                            uCSV = uLine.split(";");

                            if (uCSV.length > 2 && uCSV[0].equals("DEVICE")) {
                                try {
                                    Addresult results = new Addresult();
                                    results.SerialID = uCSV[1];
                                    // A row needs all five fields and an integer short address; a
                                    // shorter row throws inside the try and is skipped while the
                                    // block continues.
                                    results.ShortAdd = Integer.parseInt(uCSV[2]);
                                    results.DeviceType = uCSV[3];
                                    results.Location = uCSV[4];
                                    deviceList.add(results);
                                } catch (Exception e) {
                                }
                            } else {
                                break;
                            }
                            uLine = bReader.readLine();
                        }
                        // we got it
                        break;
                    }
                    else {
                        // get next block
                        uLine = bReader.readLine();
                    }
                }
            } while(uLine != null);
            bReader.close();
        }
        catch (Exception ex) {
            Log.v("getSavedConfigurations", "read file exception = " + ex);
        }

        return deviceList;
    }

    /**
     * add device data for the config
     */
    public static void addDeviceDataResult(String address, List<DeviceList> results) {

        try {
            // deviceData.csv block: "BLUETOOTH;address" followed by
            // "DEVICE;serialID;shortAdd;typeId;location;group;flag" rows.
            FileWriter f = new FileWriter(deviceDataPath, true);

            // write header
            f.write("BLUETOOTH" + ";" + address + "\r\n");

            // write list
            for (DeviceList v : results) {
                f.write("DEVICE" + ";" + v.SerialID + ";" + v.ShortAdd + ";" + v.typeId
                        + ";" + v.Location + ";" + v.Group + ";" + v.flag + "\r\n");
            }

            f.close();
        }
        catch (Exception ex) {

        }
    }

    /**
     * remove saved device data
     */
    public static void removeDeviceDataResult(String address)
    {
        if (mContext == null)
            return;

        try {
            FileWriter f;
            BufferedReader bReader;
            String uLine;

            String tmpPath = deviceDataPath +".tmp";

            // Same single-block .tmp rewrite as removeSavedDevice, applied to deviceData.csv.
            File dFile = new File(deviceDataPath);
            File tFile = new File(tmpPath);
            dFile.renameTo(tFile);

            f = new FileWriter(deviceDataPath , true);
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(tmpPath), "UTF-8"));

            // copy all lines except the matching block into the new file
            uLine = bReader.readLine();

            Boolean copy = false;
            Boolean removeDone = false;

            while (uLine != null) {
                if (removeDone == false) {
                    String[] uCSV = uLine.split(";");

                    if (uCSV.length > 1) {
                        if (uCSV[0].equals("BLUETOOTH")) {
                            String n = uCSV[1];
                            if ( n.equals(address)) {
                                uLine = bReader.readLine();
                                if (uLine == null)
                                    break;
                                copy = true;
                            }
                        }
                    }
                }

                if (copy == true) {
                    String[] uCSV = uLine.split(";");
                    if (uCSV.length <= 2 || uCSV[0].equals("DEVICE") == false) {
                        copy = false;
                        removeDone = true;
                    }
                }

                if (copy == false)
                    f.write(uLine + "\r\n");

                uLine = bReader.readLine();
            }

            f.close();
            bReader.close();
            tFile.delete();
        }
        catch (Exception ex) {
            Log.v("removeConfig", "read file exception = " + ex);
        }
    }

    /**
     * get saved device data
     */
    public static List<DeviceList> getDeviceDataResult(String address) {
        List<DeviceList> deviceList = new ArrayList<DeviceList>();

        if (mContext == null)
            return deviceList;

        BufferedReader bReader = null;
        String uLine;

        try {
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(deviceDataPath), "UTF-8"));
            uLine = bReader.readLine();
            String actAdd = "";

            do {
                if (uLine != null) {
                    String[] uCSV = uLine.split(";");

                    if (uCSV.length > 1) {
                        if (uCSV[0].equals("BLUETOOTH")) {
                            actAdd = uCSV[1];
                        }
                    }

                    if (actAdd.equals(address)) {
                        uLine = bReader.readLine();
                        while (uLine != null) {
                            // get parameters
                            uCSV = uLine.split(";");

                            if (uCSV.length > 2 && uCSV[0].equals("DEVICE")) {
                                try {
                                    DeviceList results = new DeviceList();
                                    results.SerialID = uCSV[1];
                                    results.ShortAdd = Integer.parseInt(uCSV[2]);
                                    results.typeId = uCSV[3];
                                    results.Location = uCSV[4];
                                    results.Group = uCSV[5];
                                    // flag is parsed as a signed byte, so only -128 to 127 read
                                    // back; e.g. a row ending in 200 is skipped, as is any row
                                    // with fewer than seven fields.
                                    results.flag = Byte.parseByte(uCSV[6]);
                                    deviceList.add(results);
                                } catch (Exception e) {
                                }
                            } else {
                                break;
                            }
                            uLine = bReader.readLine();
                        }
                        // we got it
                        break;
                    }
                    else {
                        // get next block
                        uLine = bReader.readLine();
                    }
                }
            } while(uLine != null);
            bReader.close();
        }
        catch (Exception ex) {
            Log.v("getSavedConfigurations", "read file exception = " + ex);
        }

        return deviceList;
    }

    /**
     * add user data
     */
    public static void addUserData(String address, List<SceneData> results) {

        try {
            // userData.csv block: "BLUETOOTH;address" followed by one "SCENE;number;name" row per
            // entry.
            FileWriter f = new FileWriter(userDataPath, true);

            // write header
            f.write("BLUETOOTH" + ";" + address + "\r\n");

            // write list
            for (SceneData v : results) {
                f.write("SCENE" + ";" + v.Number + ";" + v.Name + "\r\n");
            }

            f.close();
        }
        catch (Exception ex) {

        }
    }

    /**
     * remove saved user data
     */
    public static void removeUserData(String address)
    {
        if (mContext == null)
            return;

        try {
            FileWriter f;
            BufferedReader bReader;
            String uLine;

            String tmpPath = userDataPath +".tmp";

            File dFile = new File(userDataPath);
            File tFile = new File(tmpPath);
            dFile.renameTo(tFile);

            f = new FileWriter(userDataPath , true);
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(tmpPath), "UTF-8"));

            // copy all lines except the matching block into the new file
            uLine = bReader.readLine();

            Boolean copy = false;
            Boolean removeDone = false;

            while (uLine != null) {
                if (removeDone == false) {
                    String[] uCSV = uLine.split(";");

                    if (uCSV.length > 1) {
                        if (uCSV[0].equals("BLUETOOTH")) {
                            String n = uCSV[1];
                            if ( n.equals(address)) {
                                uLine = bReader.readLine();
                                if (uLine == null)
                                    break;
                                copy = true;
                            }
                        }
                    }
                }

                if (copy == true) {
                    String[] uCSV = uLine.split(";");
                    // Here SCENE rows form the block body, so the block ends at the first row that
                    // is not a SCENE row with at least three fields, such as the next BLUETOOTH
                    // header.
                    if (uCSV.length <= 2 || uCSV[0].equals("SCENE") == false) {
                        copy = false;
                        removeDone = true;
                    }
                }

                if (copy == false)
                    f.write(uLine + "\r\n");

                uLine = bReader.readLine();
            }

            f.close();
            bReader.close();
            tFile.delete();
        }
        catch (Exception ex) {
            Log.v("removeConfig", "read file exception = " + ex);
        }
    }

    /**
     * get saved user data
     */
    public static List<SceneData> getUserData(String address) {
        List<SceneData> sceneList = new ArrayList<SceneData>();

        if (mContext == null)
            return sceneList;

        BufferedReader bReader = null;
        String uLine;

        try {
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(userDataPath), "UTF-8"));
            uLine = bReader.readLine();
            String actAdd = "";

            do {
                if (uLine != null) {
                    String[] uCSV = uLine.split(";");

                    if (uCSV.length > 1) {
                        if (uCSV[0].equals("BLUETOOTH")) {
                            actAdd = uCSV[1];
                        }
                    }

                    if (actAdd.equals(address)) {
                        uLine = bReader.readLine();
                        while (uLine != null) {
                            // get parameters
                            uCSV = uLine.split(";");

                            if (uCSV.length > 2 && uCSV[0].equals("SCENE")) {
                                try {
                                    SceneData results = new SceneData();
                                    // The number in field 1 must be an integer, otherwise the row
                                    // is skipped; field 2 is the name.
                                    results.Number = Integer.parseInt(uCSV[1]);
                                    results.Name = uCSV[2];
                                    sceneList.add(results);
                                } catch (Exception e) {
                                }
                            } else {
                                break;
                            }
                            uLine = bReader.readLine();
                        }
                        // we got it
                        break;
                    }
                    else {
                        // get next block
                        uLine = bReader.readLine();
                    }
                }
            } while(uLine != null);
            bReader.close();
        }
        catch (Exception ex) {
            Log.v("getUserDate", "read file exception = " + ex);
        }

        return sceneList;
    }
}
