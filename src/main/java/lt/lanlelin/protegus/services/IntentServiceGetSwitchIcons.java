/*
 * Downloads on and off icon images for switches into app storage under
 * files/switch_icons/<number>/on and /off, each saved as icon.png. handleWork first collects the
 * numbers of icon folders already on disk and sends them with the request. The server's reply
 * holds a JSON map of image paths and an array of numbers to handle. For each number, both paths
 * get their .svg ending swapped for .png, and downloadFile fetches and writes each image. The job
 * is queued through enqueueWork with job id 4, so all the blocking I/O runs off the main thread.
 */
package lt.lanlelin.protegus.services;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus.api.ProtegusClient;
import lt.lanlelin.protegus.objects.simplejsonobjects.SwitchIconsResult;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetSwitchIcons extends JobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Delegates to handleWork, which holds all the logic.
        handleWork(intent);
    }

    protected void handleWork(Intent intent) {
        if (intent != null) {

            // File(parent, child) joins the leading-slash child as a subfolder of getFilesDir(),
            // not as an absolute path.
            File directory = new File(getApplicationContext().getFilesDir(), "/switch_icons");
            // If the base folder is missing and cannot be created, nothing is requested, since
            // there would be nowhere to save the images.
            if (!directory.exists()) {
                boolean mkDir = directory.mkdir();
                if (!mkDir) {
                    log("Could not create switch icon folder. Cannot download any icons.");
                    return;
                }
            }
            File[] files = directory.listFiles();
            List<Integer> iconFolders = new ArrayList<>();
            for (File file : files) {
                // Only subfolders whose names parse as integers count as existing icons. For
                // example, folders "3", "7" and "tmp" yield [3, 7], because "tmp" throws
                // NumberFormatException and is only logged.
                if (file.isDirectory()) {
                    try {
                        int number = Integer.parseInt(file.getName());
                        iconFolders.add(number);
                    } catch (Exception ex) {
                        if (ex.getMessage() == null) {
                            log("Ikonos katalogo numeris negeras. Klaidos teksto nera.");
                        } else {
                            log("Ikonos katalogo numeris negeras: " + ex.getMessage());
                        }
                    }
                }
            }

            // Unboxes the list into the int[] that getSwitchIcons takes.
            int[] array = new int[iconFolders.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = iconFolders.get(i);
            }

            Call<SwitchIconsResult> call = ProtegusClient.getService().getSwitchIcons(array);

            Response<SwitchIconsResult> response;
            try {
                log("Getting switch icons...");
                response = call.execute();

                if (response.isSuccess()) {
                    log("Success");
                    SwitchIconsResult result = response.body();
                    String json = result.getIcons();
                    // An empty string or the literal "[]" means there is nothing to fetch, so JSON
                    // parsing is skipped.
                    if (!json.equals("[]") && !json.equals("")) {
                        JSONObject image_paths = new JSONObject(result.getIcons());
                        // Each number here must have a matching key in image_paths, or
                        // getJSONObject throws. The outer catch then ends the loop, and later
                        // numbers are not downloaded.
                        int[] new_numbers = result.getNumbers();
                        // loop for each icon number
                        for (Integer number : new_numbers) {
                            log("Handle icon number " + number);
                            // In this per-icon object, key "1" holds the path used for the on
                            // image and key "0" the path used for the off image.
                            JSONObject jObject = image_paths.getJSONObject(String.valueOf(number));
                            File dir_number = new File(getApplicationContext().getFilesDir(), "/switch_icons/" + number);
                            log("Check dir " + dir_number.getPath());
                            if (!dir_number.exists()) {
                                log("Creating...");
                                // The mkdir result is not used. The exists/isDirectory check below
                                // decides whether this icon's files are fetched.
                                dir_number.mkdir();
                            }
                            if (dir_number.exists() && dir_number.isDirectory()) {
                                log("Good");
                                // on
                                File dir_on = new File(dir_number.getPath(), "/on");
                                log("Check dir " + dir_on.getPath());
                                if (!dir_on.exists()) {
                                    log("Creating...");
                                    dir_on.mkdir();
                                }
                                if (dir_on.exists() && dir_on.isDirectory()) {
                                    log("Good");
                                    log("Downloading image file " + jObject.getString("1").replace(".svg", ".png") + " ...");
                                    // The server path names an .svg file, but the .png of the same
                                    // name is fetched, so "a/5.svg" becomes "a/5.png" after the
                                    // fixed host prefix.
                                    downloadFile("https://m.vendor.example//" + jObject.getString("1").replace(".svg", ".png"), dir_on.getPath() + "/icon.png");
                                    log("Done");
                                }
                                // off
                                File dir_off = new File(dir_number.getPath(), "/off");
                                log("Check dir " + dir_off.getPath());
                                if (!dir_off.exists()) {
                                    log("Creating...");
                                    dir_off.mkdir();
                                }
                                if (dir_off.exists() && dir_off.isDirectory()) {
                                    log("Good");
                                    log("Downloading image file " + jObject.getString("0").replace(".svg", ".png") + " ...");
                                    // Handled the same way as the on image but using key "0", so
                                    // each state gets its own icon.png in its own folder.
                                    downloadFile("https://m.vendor.example//" + jObject.getString("0").replace(".svg", ".png"), dir_off.getPath() + "/icon.png");
                                    log("Done");
                                }
                            }
                        }
                    } else {
                        log("No new icons to download.");
                    }
                } else {
                    log("Failed");
                }

            } catch (Exception ex) {
                log(ex.getMessage());
            }
        }
    }

    /**
     * Queues the job under id 4. JobIntentService needs one fixed id per service class, and the
     * other services here use 2 and 3.
     */
    public static void enqueueWork(Intent work, Context context) {
        enqueueWork(context, IntentServiceGetSwitchIcons.class, 4, work);
    }

    // Reads the whole response into memory, then writes it to the output file.
    private void downloadFile(String url, String outputFileName) {

        try {
            URLConnection conn = new URL(url).openConnection();
            BufferedInputStream stream = new BufferedInputStream(conn.getInputStream());
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads one byte per call until read returns -1 at end of stream. The
            // BufferedInputStream keeps this from being one network read per byte.
            while (true) {
                int read = stream.read();
                if (read == -1) {
                    break;
                }
                buffer.write(read);
            }
            stream.close();
            // The output file is opened only after the whole body has been read, so a failure
            // during download leaves any earlier icon.png untouched.
            FileOutputStream fos = new FileOutputStream(outputFileName);
            fos.write(buffer.toByteArray());
            fos.close();

        } catch (Exception ex) {
            // Any failure here, such as a bad URL, an HTTP error status or a disk error, is only
            // logged, and the caller moves on to the next image.
            log(ex.getMessage());
        }
    }


    private void log(String msg) {
    }
}
