/*
 * Setup step for the profile picture. Choosing starts the gallery picker, and its result launches
 * a square crop. The crop result sets mImageUri and the preview, which Upload needs before it does
 * anything. uploadPhoto sends the file to Storage, asks for its download URL, and passes it to
 * savePhoto, which writes it to the user node and continues to FinishedActivity. All three failure
 * points end in failed().
 */
package org.lanrenia.helloapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.HashMap;
import java.util.Map;

import org.lanrenia.helloapp.R;

/**
 * Setup step: the user picks and crops a square photo, which is uploaded to Storage; its download
 * URL becomes the user's profile_photo and thumbnail. Continues to FinishedActivity.
 */
public class ProfilePhotoActivity extends AppCompatActivity {

    /**
     * The gallery pick and the crop both report back through onActivityResult, and their request
     * codes tell the two results apart.
     */
    private static final int GALLERY_REQUEST = 1;
    private ImageView mProfileImage;
    /**
     * Null until a crop finishes, which is how the Upload button knows whether a photo has been
     * chosen. A later crop replaces it.
     */
    private Uri mImageUri;
    private ProgressDialog mProgress;
    private String mUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_photo);
        getSupportActionBar().setTitle("Profile photo");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        mProgress = new ProgressDialog(this);
        mProgress.setCancelable(false);
        mProfileImage = (ImageView) findViewById(R.id.profileImage);
        Button btnChoose = (Button) findViewById(R.id.btnChoose);
        Button btnUpload = (Button) findViewById(R.id.btnUpload);

        btnChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setType("image/*");
                startActivityForResult(galleryIntent, GALLERY_REQUEST);
            }
        });
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mImageUri == null) {
                    Toast.makeText(ProfilePhotoActivity.this, "Please choose a photo", Toast.LENGTH_SHORT).show();
                } else {
                    uploadPhoto();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // These are two independent checks rather than an else-if. Each request code selects one
        // stage of pick and then crop, and a cancelled pick or crop changes nothing.
        if (requestCode == GALLERY_REQUEST && resultCode == RESULT_OK) {
            // The 1:1 aspect ratio forces a square crop of the picked image.
            CropImage.activity(data.getData()).setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1, 1)
                    .start(this);
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            mImageUri = CropImage.getActivityResult(data).getUri();
            mProfileImage.setImageURI(mImageUri);
        }
    }

    private void uploadPhoto() {
        mProgress.setMessage("Uploading your photo...");
        mProgress.show();
        // The file name is the uid, so every upload overwrites the same object and each user has
        // at most one stored photo.
        final StorageReference filePath = FirebaseStorage.getInstance().getReference()
                .child("profile_photos/" + mUid + ".jpg");
        filePath.putFile(mImageUri).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                if (task.isSuccessful()) {
                    // The download URL is requested only after the upload succeeds, because the
                    // object must exist before its URL can be resolved.
                    filePath.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> task) {
                            if (task.isSuccessful()) {
                                savePhoto(task.getResult().toString());
                            } else {
                                failed();
                            }
                        }
                    });
                } else {
                    failed();
                }
            }
        });
    }

    private void savePhoto(String url) {
        Map<String, Object> photoMap = new HashMap<>();
        photoMap.put("profile_photo", url);
        // The same URL goes into both fields; no separate smaller thumbnail is produced.
        photoMap.put("thumbnail", url);
        FirebaseDatabase.getInstance().getReference("Users").child(mUid)
                .updateChildren(photoMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // The dialog is dismissed here only on success; on failure, failed() dismisses
                    // it.
                    mProgress.dismiss();
                    startActivity(new Intent(ProfilePhotoActivity.this, FinishedActivity.class));
                    finish();
                } else {
                    failed();
                }
            }
        });
    }

    /**
     * Shared by the upload, URL and database failure paths. mImageUri is kept, so pressing Upload
     * again retries with the same cropped image.
     */
    private void failed() {
        mProgress.dismiss();
        Toast.makeText(ProfilePhotoActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
    }
}
