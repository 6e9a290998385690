/*
 * Self-updater that compares a local version number with one published under a base URL and, when
 * the remote one is higher, downloads a list of files and then the files themselves into the
 * working directory. The constructor reads the base URL from base.txt, so it must run before any
 * static method that builds a link. Every download passes through downloadFile, which reads the
 * shared static fields link and dst, so each caller sets those two first. If the file list ends
 * with upgrade.zip, a flag set while reading the list makes start_upgrade extract that archive
 * into the working directory after all downloads succeed.
 */
package urltofile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class URLToFile {

    /**
     * Source URL and target path for the next downloadFile call; each caller overwrites both
     * before calling.
     */
    public static String link = "";
    public static String dst = "";
    public static String local_file = "";
    public static String version_local = "";
    public static String version_remote = "";
    public static String local_version_file = "version.txt";
    public static String remote_version_file = "version_remote.txt";
    public static String base_url = "";
    /**
     * Receives the remote version file's lines after its first one, one slot per line, 256 slots
     * in all.
     */
    public static String[] enforcements = new String[256];
    /**
     * Parallel lists filled by get_upgrade_file_list: entry i of update_url is downloaded to entry
     * i of dst_lst.
     */
    public static ArrayList update_url = new ArrayList();
    public static ArrayList dst_lst = new ArrayList();
    /**
     * Selects FileUtils.copyURLToFile instead of the manual stream copy in downloadRegular; both
     * report success as true and any IOException as false.
     */
    public static boolean download_opt_apache = false;
    /**
     * Set by get_upgrade_file_list when upgrade.zip is listed and read by start_upgrade; cleared
     * at the start of each list read.
     */
    static private boolean unzip_pending = false;

    private static boolean download_file(URL url, File destination) {

        if (!download_opt_apache) {
            return downloadRegular(url, destination);
        } else {
            try {
                FileUtils.copyURLToFile(url, destination);
                return true;
            } catch (IOException ex) {
                Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }
    }

    /**
     * Extracts every entry under destDirectory, creating parent folders as needed, and propagates
     * the first IOException to the caller.
     */
    private static void unzipfile(String zipFilePath, String destDirectory) throws FileNotFoundException, IOException {
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                String filePath = destDirectory + File.separator + entry.getName();
                // Entries whose canonical path falls outside the destination end the whole
                // extraction; with destination "." an entry named "../x" resolves to the parent
                // folder and is rejected.
                if (!new File(filePath).getCanonicalFile().toPath().startsWith(destDir.getCanonicalFile().toPath())) {
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }
                if (!entry.isDirectory()) {
                    // if the entry is a file, extract it
                    new File(filePath).getParentFile().mkdirs();
                    byte[] bytesIn = new byte[1024];
                    try (FileOutputStream fos = new FileOutputStream(new File(filePath))) {
                        int read = 0;
                        while ((read = zipIn.read(bytesIn)) != -1) {
                            fos.write(bytesIn, 0, read);
                        }
                    }
                } else {
                    // if the entry is a directory, make the directory
                    File dir = new File(filePath);
                    dir.mkdirs();
                }
                zipIn.closeEntry();
            }
        }
    }

    /**
     * Copies the response body in 1 KB chunks; on an IOException the stack trace is printed and
     * false returned, and any bytes already written stay in the destination file.
     */
    private static boolean downloadRegular(URL url, File destination) {
        System.out.println("url:" + url.toString() + " dest:" + destination.getAbsolutePath());
        try (BufferedInputStream in = new BufferedInputStream(url.openStream())) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(destination.getAbsolutePath())) {
                byte dataBuffer[] = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, dataBuffer.length)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }
    /**
     * Reads only the first line of base.txt, trimmed, into the static base_url; if the file is
     * missing the error is logged and base_url keeps its previous value.
     */
    public URLToFile(){        
        try {
            FileReader fileReader = new FileReader("base.txt");
            BufferedReader br = new BufferedReader(fileReader);
            base_url = br.readLine().trim();
            System.out.println("base_url="+base_url);
            fileReader.close();
            br.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Downloads link to dst; link must be a well-formed URL or false is returned before any file
     * is touched.
     */
    public static boolean downloadFile() {
        boolean ret = false;
        URL url = null;
        try {
            url = new URL(link);
            url.openConnection();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            return false;
        } catch (IOException ex) {
            ex.printStackTrace();
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        // download to a temporary file first, then move it into place
        File destination = new File(dst + "_remote");
        File target = new File(dst);
        // The parent folder is created so that nested list entries such as lib/x.jar can be
        // written.
        File parent = target.getAbsoluteFile().getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        ret = download_file(url, destination);
        // On failure the existing target is left untouched, since only the temporary copy was
        // written.
        if (!ret) {
            return ret;
        }
        if (target.exists()) {
            target.delete();
        }
        // Once the download has succeeded the method returns true; the outcomes of delete and
        // renameTo do not change the result.
        destination.renameTo(target);
        return true;
    }

    /**
     * Fetches updates.txt from the base URL, then turns each non-blank line into a download pair;
     * for a line "lib/x.jar" the link is base_url + "/lib/x.jar" and the target is lib/x.jar
     * resolved against the working directory.
     */
    public static boolean get_upgrade_file_list() {
        link = base_url + "/updates.txt";
        dst = "updates.txt";
        boolean ret = downloadFile();
        if (!ret) {
            return ret;
        }
        try {
            FileReader fileReader = new FileReader(dst);            
            BufferedReader br = new BufferedReader(fileReader);
            String url = null;
            String u = "";
            update_url.clear();
            dst_lst.clear();
            unzip_pending = false;
            do {
                url = br.readLine();
                if (url == null)
                    break;
                u = url.trim();
                if (u.length()==0)
                    continue;
                System.out.println("u:" + u);
                update_url.add(base_url + "/" + u);
                
                File f = new File(u);
                dst_lst.add(f.getAbsoluteFile());
                // Reading stops at upgrade.zip, so lines after it are never queued; for the list
                // a.jar, upgrade.zip, b.txt only the first two are downloaded.
                if (u.equalsIgnoreCase("upgrade.zip")){
                    unzip_pending = true;
                    break;
                }
            } while (url != null);
            fileReader.close();
            br.close();
            return true;

        } catch (FileNotFoundException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
    }
    /**
     * Downloads the queued files in list order and stops at the first failure, so files earlier in
     * the list are already replaced when it returns false.
     */
    public static boolean start_upgrade() {

        boolean ret = true;
        int sz = update_url.size();
        for (int i = 0; i < sz; i++) {
            link = update_url.get(i).toString();
            dst = dst_lst.get(i).toString();
            System.out.println("link:" + link + " dst:" +dst);
            ret = downloadFile();
            if (!ret) {
                return ret;
            }
        }
        System.out.println("unzip_pending:" + unzip_pending);
        if (!unzip_pending) {
            return ret;
        }
        try {
            // Uses the relative name upgrade.zip, which matches the file just downloaded because
            // dst_lst paths were resolved against the same working directory.
            unzipfile("upgrade.zip", ".");
            System.out.println("UNZIPPED");
            return ret;
        } catch (IOException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Exception:"+ex);
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns the download result only; problems reading either version file are printed or logged
     * and do not change it.
     */
    public static boolean fetch_versions(){
        link = base_url + "/version.txt";
        dst = remote_version_file;
        local_file  = "version.txt";
        boolean ret = downloadFile();
        System.out.println("RET:" + ret);
        if (ret == false) {
            return ret;
        }
        try {
            FileReader fileReader = new FileReader(local_version_file);
            BufferedReader br = new BufferedReader(fileReader);

            String ver = br.readLine().trim();
            System.out.println("ver:"+ver);
            // The first line must contain "="; "version=12" yields "12", and a line without "="
            // throws ArrayIndexOutOfBoundsException, which is not caught here.
            version_local = ver.split("=")[1];
            fileReader.close();
            br.close();
        }catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        try {
            FileReader fileReader = new FileReader(remote_version_file);
            BufferedReader br = new BufferedReader(fileReader);

            String ver = br.readLine().trim();
            // The remote file uses the same key=value first line as the local one.
            version_remote = ver.split("=")[1];
            String retStr = null;
            int i = 0;
            do {
                retStr = br.readLine();
                if (retStr == null) {
                    break;
                }
                enforcements[i] = retStr;
                i++;
            } while (retStr != null);
            fileReader.close();
            br.close();
            return ret;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }
    /**
     * Example: local 3 and remote 5 give true, equal numbers give false; a non-numeric value makes
     * parseInt throw NumberFormatException.
     */
    public static boolean check_if_upgradable() {
        if (!fetch_versions() || version_local.isEmpty()) {
            System.out.println("version is not found");
            return false;
        }
        int local_ver = Integer.parseInt(version_local);
        int rem_ver = Integer.parseInt(version_remote);
        if (rem_ver > local_ver) {
            return true;
        }
        return false;
    }
    public static boolean doFullUpgrade(){
        // An empty version_local means the local version file could not be read, so no comparison
        // is attempted.
        if (!fetch_versions() || version_local.isEmpty()) {
            System.out.println("version is not found");
            return false;
        }
        int local_ver = Integer.parseInt(version_local);
        int rem_ver = Integer.parseInt(version_remote);
        if (rem_ver > local_ver) {
            System.out.println("Needs upgrade");
            // The && means start_upgrade runs only after the file list was fetched successfully.
            return get_upgrade_file_list() && start_upgrade();
        } else {
            System.out.println("Remote Version:" + rem_ver);
            System.out.println("Local Version: " + local_ver);
            System.out.println("Already Latest Version");
        }
        // Reaching here means the remote version is not higher, which counts as success.
        return true;
    }
    /**
     * The constructor must run first so that base_url is set before doFullUpgrade builds its
     * links; the upgrade result is not used.
     */
    public static void main(String[] args) {
        new URLToFile();
        doFullUpgrade();
    }
    
}
