/*
 * Runs the photo step of a report. onCreate clears the photo state left by the previous report and
 * launches the camera app. onActivityResult saves each returned bitmap as a PNG in the app's
 * external pictures folder, and imageNumber decides where it goes: the first photo fills the *1
 * fields and Utils.assetImage, then asks whether to add another; the second fills the *2 fields
 * and Utils.assetImage1, then moves on. Cancelling the camera ends the activity if no photo exists
 * yet, and otherwise reopens the question.
 */
package com.velrivex.irestore_firstresponder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Takes the one or two photos of a report with the camera app and saves them as PNG files, then
 * opens SubmitReport.
 */
public class AndroidCameraApi_pinchZoom extends Activity {

    private static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Static so that the names and files outlive this activity after finish(); each new report
     * overwrites them in onCreate.
     */
    public static String imageName1, imageName2;
    public static File imageURL1, imageURL2, thumbnailURL1;
    public static int imageNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new report starts with no photos.
        imageNumber = 0;
        imageName1 = imageName2 = null;
        imageURL1 = imageURL2 = thumbnailURL1 = null;
        Utils.assetImage = Utils.assetImage1 = null;
        takePicture();
    }

    private void takePicture() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled first shot leaves nothing to report, so the activity closes; a cancelled
        // second shot still lets the user continue with one photo.
        if (resultCode != RESULT_OK) {
            if (imageNumber == 0) {
                finish();
            } else {
                askForSecondPhoto();
            }
            return;
        }
        // Without an output file in the intent, the camera app returns a small bitmap under the
        // "data" extra.
        Bitmap photo = (Bitmap) data.getExtras().get("data");
        // imageNumber has not been incremented yet, so adding 1 makes the suffix 1-based: the
        // second photo is named IMG_<yyyyMMdd_HHmmss>_2.png.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + (imageNumber + 1) + ".png";
        File file = savePng(photo, name);
        imageNumber++;
        if (imageNumber == 1) {
            imageName1 = name;
            imageURL1 = file;
            Utils.assetImage = photo;
            // Only the first photo gets a thumbnail: it is scaled to 150x150 with no filtering and
            // saved next to it as "thumb_" plus its name.
            thumbnailURL1 = savePng(Bitmap.createScaledBitmap(photo, 150, 150, false), "thumb_" + name);
            askForSecondPhoto();
        } else {
            imageName2 = name;
            imageURL2 = file;
            Utils.assetImage1 = photo;
            openSubmitReport();
        }
    }

    /**
     * Returns the File even when writing failed, because the exception is only logged. The quality
     * value of 100 has no effect for PNG, which is lossless.
     */
    private File savePng(Bitmap bitmap, String name) {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            Log.e("iRestore", e.toString());
        }
        return file;
    }

    /**
     * setCancelable(false) makes the user pick a button. "Add photo" starts the camera again and
     * "continue" goes on with the photos taken so far.
     */
    private void askForSecondPhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_photo_title);
        builder.setMessage(R.string.add_photo_question);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.add_photo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                takePicture();
            }
        });
        builder.setNegativeButton(R.string.continue_report, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openSubmitReport();
            }
        });
        builder.show();
    }

    /**
     * finish() takes this step off the back stack, so Back from SubmitReport does not start the
     * camera again.
     */
    private void openSubmitReport() {
        startActivity(new Intent(this, SubmitReport.class));
        finish();
    }
}
