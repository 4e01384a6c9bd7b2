/*
 * Downloads an invoice PDF for the current customer, shows it in a PDFView and lets the user share
 * it. onCreate requests the bytes through ConnectionManager. On success the bytes are kept in
 * pdfData, written to a temporary file in the cache directory and rendered from memory. The
 * temporary file serves only the share intent, which hands it out through a FileProvider, and
 * onDestroy deletes it. Sharing first checks the storage permission and, when the permission has
 * to be requested, continues from onRequestPermissionsResult.
 */
package com.aldatix.shared.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.aldatix.R;
import com.aldatix.base.BaseActivity;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.ConnectionManager;
import com.aldatix.managers.Dialog_Manager;
import com.aldatix.models.PostedHeader;
import com.aldatix.shared.utils.Utils;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class PdfViewerActivity extends BaseActivity {
    public static final String TAG = "PDF_VIEWER";

    PostedHeader invoice;
    PDFView pdfView;
    AppCompatTextView titleView;

    byte[] pdfData;

    File pdfFile;

    /**
     * Passes the invoice as a Serializable extra under "invoice", the key that onCreate reads
     * back.
     */
    public static void startWith(PostedHeader invoice, Activity activity) {
        Intent intent = new Intent(activity, PdfViewerActivity.class);
        intent.putExtra("invoice", invoice);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        pdfView = findViewById(R.id.pdfView);
        titleView = findViewById(R.id.title);
        // The activity needs this extra, because without it invoice is null and the next line
        // fails.
        invoice = (PostedHeader) getIntent().getSerializableExtra("invoice");
        titleView.setText(invoice.getPostedHeaderId());
        dialogManager.showProgress("");
        Response.Listener<byte[]> listener = new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                dialogManager.hide();
                pdfData = response;
                preparePdfFile();
                loadPdf();
            }
        };


        HashMap<String, String> headers = new HashMap<>();

        headers.put("Cache-Control", "no-cache");
        headers.put("Content-Type", "application/pdf");

        // Requests customers/{customer id}/invoices/{invoice id}/pdf?type={invoice type}. The
        // progress dialog shown above stays until one of the two listeners hides it.
        ConnectionManager.getInputStream("customers/" + Utils.getCustomer().realmGet$id() + "/invoices/" + invoice.getPostedHeaderId() + "/pdf?type=" + invoice.getType(), headers, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialogManager.hide();
                dialogManager.showErrorMessage(AppLocalizations.get("CouldNotFindInvoice"), new Dialog_Manager.MessageCompletions() {
                    @Override
                    public void didCompletedPositive() {
                        // Only the positive button closes the viewer, and the empty negative
                        // handler leaves it open with no PDF.
                        finish();
                    }

                    @Override
                    public void didCompletedNegative() {

                    }
                });
            }
        });


    }

    @Override
    protected void onDestroy() {
        // pdfFile is null when the download never succeeded or the write failed.
        if (pdfFile != null && pdfFile.exists()) {
            pdfFile.delete();
        }
        super.onDestroy();
    }

    private void loadPdf() {

        pdfView.fromBytes(pdfData)
                .load();


    }

    private void preparePdfFile() {
        try {
            File path = getCacheDir();

            // The two dashes keep the prefix at least three characters long, as createTempFile
            // requires, and random digits are added before ".pdf". For example, customer C1,
            // invoice INV7 and type 2 give a name starting with C1-INV7-2.
            pdfFile = File.createTempFile(invoice.getCustomerId() + "-" + invoice.getPostedHeaderId() + "-" + invoice.getType(), ".pdf", path);

            try (FileOutputStream os = new FileOutputStream(pdfFile)) {

                os.write(pdfData);

                os.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Removes any partial file and clears the field, so that sharing and onDestroy see no
            // file.
            if (pdfFile != null) pdfFile.delete();
            pdfFile = null;
        }
    }


    public  boolean isStoragePermissionGranted() {
        // On API 23 and above the permission is checked at runtime. If it is missing, it is
        // requested with code 1 and false is returned, so sharing waits for the result callback.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted");
                return true;
            } else {

                Log.v(TAG,"Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation

            Log.v(TAG,"Permission is granted");
            return true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked, so any granted first result starts a share.
        if (grantResults.length> 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)        {
            Log.v(TAG,"Permission: "+permissions[0]+ "was "+grantResults[0]);

            startShareIntent();
        }
    }




    public void clickShare(View view) {
        if(isStoragePermissionGranted())
        {
            startShareIntent();
        }


    }

    public void startShareIntent()
    {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/pdf");

            // The authority is the package name plus ".fileprovider" and must match the provider
            // declared for the app. The read-permission flag lets the receiving app open the uri.
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pdfFile));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_SUBJECT, invoice.getPostedHeaderId());
            share.putExtra(Intent.EXTRA_TEXT, "");

            startActivity(Intent.createChooser(share, "Share File"));
        } catch (Exception e) {
            e.printStackTrace();
            dialogManager.showErrorMessage(Utils.GENERAL_ERROR_MESSAGE);
        }


    }
}
