/*
 * Lets a signed-in user compose a feed post made of text, or of one picked photo, video or audio
 * clip with optional text. The pick buttons start system pickers; onActivityResult stores the
 * chosen URI, shows a preview and disables the other media buttons. sendPost then picks one
 * publishing method from which URI is set, checking video, photo and audio in that order, and
 * whether the trimmed text is empty. Each media method uploads the file to Firebase Storage,
 * fetches its download URL and pushes a post map under Street/Post. On a successful write it adds
 * the post key under FriendsPost for the author and for each friend, then opens MainActivity and
 * finishes. The audio preview shares one MediaPlayer with a Handler loop that moves the seek bar,
 * and onDestroy stops that loop, releases the player and removes the user listener.
 */
package org.lanrenia.helloapp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.classes.Utilities;

/**
 * The three URI fields are the state shared between onActivityResult, which fills them, and
 * sendPost, which reads them. The request codes are the only link between each picker launch and
 * the branch that handles its result.
 */
public class MainPostActivity extends AppCompatActivity {
    /**
     * Non-cancelable dialog shown while a post is being written; the upload-failure listener and
     * the success and failure handlers of each database write dismiss it.
     */
    private ProgressDialog mProgress;
    private FirebaseAuth mAuth;
    private FirebaseUser mCurrentUser;
    private FirebaseDatabase database;
    private StorageReference mStorage;
    /**
     * mDatabase is Street/Post, where each new post gets a pushed key. mFriendsDatabase is
     * Friends/<current uid>, whose child keys the post methods read as friend uids.
     */
    private DatabaseReference mDatabase, mDatabaseUser, mUserPostDatabase, mFriendsDatabase;
    private EditText mEditText;
    private ImageView mPostImage, mButtonPost, mButtonPhoto, mCancelButton, profilePhoto, mButtonMusic, mButtonVideo,
            mVideoButton;
    private ImageButton mButtonPlay, mButtonPause;
    private SeekBar mSeekBar;
    private TextView userName;
    private RelativeLayout mRelativeLayout;
    /**
     * Created while the activity is constructed on the main thread, so UpdateSongTime runs on that
     * thread and may update the seek bar directly.
     */
    private Handler myHandler = new Handler();
    private Utilities utilities;
    private VideoView mVideoView;
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    /**
     * Registry that onCreate adds the user-profile listener to under the key "user" and that
     * onDestroy empties with removeAll.
     */
    private Listeners listeners = new Listeners();
    /** A failed upload closes the dialog and leaves the post on this screen. */
    private final OnFailureListener uploadFailed = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            mProgress.dismiss();
            Toast.makeText(MainPostActivity.this, "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    };
    /** Set when the pause button pauses the audio preview, so play resumes it where it was. */
    private boolean audioPaused = false;
    /**
     * Null means no photo is attached. Only a successful crop sets it.
     */
    private Uri photoUri = null;
    /**
     * Null means no audio clip is attached; playAudio loads this URI into the player.
     */
    private Uri audioUri = null;
    /**
     * Null means no video is attached. While it is set, sendPost ignores photoUri and audioUri.
     */
    private Uri videoUri = null;
    /**
     * Read once in onCreate. A network change while this screen stays open does not update it, and
     * sendPost uses only this stored value.
     */
    private boolean isConnected = false;
    /**
     * These codes must differ from each other and from CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE,
     * because onActivityResult tells results apart only by this number.
     */
    private static final int PHOTO_REQUEST = 1;
    private static final int VIDEO_REQUEST = 2;
    private static final int AUDIO_REQUEST = 3;
    /**
     * current_user holds the signed-in uid set in onCreate. The post methods use it and
     * mCurrentUser.getUid() interchangeably.
     */
    private String friend_id, current_user;


    /**
     * Gets the Firebase references, checks the network once, binds the views and wires every
     * listener. Nothing is uploaded until the send button calls sendPost.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_post);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        mAuth = FirebaseAuth.getInstance();
        mCurrentUser = mAuth.getCurrentUser();
        // getCurrentUser() returns null when nobody is signed in, so this screen must only be
        // opened after sign-in. mCurrentUser and current_user both come from that one user.
        current_user = mAuth.getCurrentUser().getUid();
        database = FirebaseDatabase.getInstance();
        mUserPostDatabase = database.getReference("UsersPost");
        // Each child key under this node is taken as a friend's uid when a new post is fanned out.
        mFriendsDatabase = database.getReference("Friends").child(current_user);
        mDatabase = database.getReference("Street").child("Post");
        mDatabaseUser = database.getReference("Users").child(mCurrentUser.getUid());
        mStorage = FirebaseStorage.getInstance().getReference();

        //check if user is connected to internet
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo() returns null when no network is active, hence the null check
        // first. A connection still being set up counts as connected here.
        isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        mProgress = new ProgressDialog(this);
        // With cancel disabled, the back button and outside taps can't close the dialog while an
        // upload is running. Only the code dismisses it.
        mProgress.setCancelable(false);
        mEditText = (EditText) findViewById(R.id.postStatus);
        profilePhoto = (ImageView) findViewById(R.id.profilePhoto);
        mButtonPost = (ImageView) findViewById(R.id.sendPost);
        mButtonPhoto = (ImageView) findViewById(R.id.addPhoto);
        mButtonVideo = (ImageView) findViewById(R.id.addVideo);
        mButtonMusic = (ImageView) findViewById(R.id.addMusic);
        mPostImage = (ImageView) findViewById(R.id.postImage);
        userName = (TextView) findViewById(R.id.userName);
        mButtonPlay = (ImageButton) findViewById(R.id.btnPlay);
        mButtonPause = (ImageButton) findViewById(R.id.btnPause);
        mSeekBar = (SeekBar) findViewById(R.id.seekAudio);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.audioLayout);
        mCancelButton = (ImageView) findViewById(R.id.cancel);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoButton = (ImageView) findViewById(R.id.btn_play);
        utilities = new Utilities();
        // One player is created here, reused for every audio preview on this screen and released
        // in onDestroy.
        mediaPlayer = new MediaPlayer();
        mediaController = new MediaController(this);

        // When a clip ends, the play button comes back. audioPaused is still false, so the next
        // play makes playAudio reset the player and load the clip again from its start.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mButtonPause.setVisibility(View.GONE);
                mButtonPlay.setVisibility(View.VISIBLE);
            }
        });

        // audioPaused is set only if the player was actually playing. A press on a stopped player
        // therefore lets the next play reload the clip instead of resuming. Removing the loop
        // freezes the bar at the paused position.
        mButtonPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    audioPaused = true;
                }
                myHandler.removeCallbacks(UpdateSongTime);
                mButtonPause.setVisibility(View.GONE);
                mButtonPlay.setVisibility(View.VISIBLE);
            }
        });

        // While the thumb is dragged, the update loop is stopped so it doesn't overwrite the
        // position the user is choosing. On release, utilities.progressToTimer turns the bar's
        // progress and the clip duration into a seek position, and the loop starts again after 100
        // ms.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                myHandler.removeCallbacks(UpdateSongTime);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Removed again before reposting. This keeps a single copy of the loop queued even
                // if it was restarted during the drag.
                myHandler.removeCallbacks(UpdateSongTime);
                int totalDuration = mediaPlayer.getDuration();
                int currentPosition = utilities.progressToTimer(seekBar.getProgress(), totalDuration);
                mediaPlayer.seekTo(currentPosition);
                myHandler.postDelayed(UpdateSongTime, 100);
            }
        });

        // This listener stays attached until onDestroy and runs again on every change to the user
        // node. Both "name" and "thumbnail" must exist: getValue() returns null for a missing
        // child, and toString() would then throw.
        listeners.add("user", database.getReference("Users").child(current_user), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final String name = dataSnapshot.child("name").getValue().toString();
                final String image = dataSnapshot.child("thumbnail").getValue().toString();

                userName.setText(name);

                // If the thumbnail URL fails to load, Picasso shows the bundled default user
                // drawable instead.
                Picasso.with(MainPostActivity.this).load(image).error(R.drawable.user).into(profilePhoto);


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        // When the video ends, the overlay play button comes back so playVideo can start it again.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mVideoButton.setVisibility(View.VISIBLE);
            }
        });

        // Runs after each edit. The send icon follows whether the field has any characters, and
        // typing stops a running audio or video preview. A stopped MediaPlayer needs reset and
        // prepare before it can play again, which playAudio does because audioPaused is false
        // while the clip plays.
        mEditText.addTextChangedListener(new TextWatcher() {
            boolean isTyping = false;


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable status) {

                // Counts untrimmed characters, so a field holding only spaces shows the send icon,
                // while sendPost trims the text before testing it.
                if (mEditText.length() > 0) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }

                    if (mVideoView.isPlaying()) {
                        mVideoView.stopPlayback();
                    }

                    mButtonPost.setImageResource(R.drawable.ic_chat_send);
                } else {

                    mButtonPost.setImageResource(R.drawable.ic_post_empty);
                }
            }

        });


        // sendPost decides what to publish from the attached media and the trimmed text.
        mButtonPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPost();
            }
        });


        mButtonPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPost();
            }
        });


        // Each media button only launches a picker. The result comes back through onActivityResult
        // under that button's request code.
        mButtonPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPhoto();
            }
        });


        mButtonVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectVideo();
            }
        });


        mButtonMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMusic();
            }
        });


    }

    private void selectPhoto() {

        // The picked image's URI comes back as data.getData() and is handed to the cropper, not
        // used directly.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, PHOTO_REQUEST);

    }

    private void selectMusic() {

        // Picks from the shared external audio collection. onActivityResult reads only
        // data.getData(), one URI, from the result.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, AUDIO_REQUEST);

    }

    private void selectVideo() {
        // The result is read back in the VIDEO_REQUEST branch of onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        startActivityForResult(intent, VIDEO_REQUEST);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // The picked image is not shown or kept directly. It goes to the cropper, whose result
        // comes back to this method under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE and alone
        // sets photoUri, so a cancelled crop attaches nothing.
        if (requestCode == PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            CropImage.activity(data.getData())
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(MainPostActivity.this);

        }
        // The rest of the chain hangs off this crop check, not off the photo check above. A
        // PHOTO_REQUEST result is therefore also compared with VIDEO_REQUEST and AUDIO_REQUEST,
        // but it matches neither.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            // Parses the cropper's result from the returned intent before resultCode is checked.
            // Only the OK case reads its URI.
            CropImage.ActivityResult activityResult = CropImage.getActivityResult(data);

            if (resultCode == Activity.RESULT_OK) {


                Uri resultUri = activityResult.getUri();
                if (!resultUri.equals(null)) {
                    // Once a photo is attached, music and video are disabled so a post carries one
                    // kind of media. The photo button stays enabled, so another pick and crop
                    // replaces photoUri.
                    mPostImage.setVisibility(View.VISIBLE);
                    mPostImage.setImageURI(resultUri);
                    photoUri = resultUri;
                    mButtonPost.setImageResource(R.drawable.ic_chat_send);
                    mEditText.setHint("Write something about your photo...");
                    mButtonMusic.setEnabled(false);
                    mButtonVideo.setEnabled(false);
                } else {
                    mPostImage.setVisibility(View.GONE);
                    mButtonPost.setImageResource(R.drawable.ic_post_empty);
                    mEditText.setHint("What's up?");
                    mButtonMusic.setEnabled(true);
                    mButtonVideo.setEnabled(true);
                }
            }
        } else if (requestCode == VIDEO_REQUEST && resultCode == Activity.RESULT_OK) {

            // A new video pick replaces any earlier videoUri. Music and photo are disabled so the
            // video is the only attached media.
            videoUri = data.getData();

            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.setVideoURI(videoUri);
            mVideoButton.setVisibility(View.VISIBLE);
            mVideoView.setBackground(null);
            mVideoView.seekTo(1);
            mButtonPost.setImageResource(R.drawable.ic_chat_send);
            mEditText.setHint("Write something about your video...");
            mButtonMusic.setEnabled(false);
            mButtonPhoto.setEnabled(false);
            // Set again on each video pick, replacing the earlier listener. The overlay button
            // does nothing before a video has been chosen.
            mVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    playVideo();
                }
            });


        } else if (requestCode == AUDIO_REQUEST && resultCode == Activity.RESULT_OK) {
            // The audio pick result is kept only if the picker returned a URI. A new pick is
            // loaded from its start, not resumed.
            audioUri = data.getData();
            audioPaused = false;

            if (audioUri != null) {

                mRelativeLayout.setVisibility(View.VISIBLE);
                mButtonPost.setImageResource(R.drawable.ic_chat_send);
                mEditText.setHint("Write something about your audio...");
                // The play button is wired only here, so it does nothing until an audio clip has
                // been picked.
                mButtonPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playAudio();
                    }
                });

            } else {
                mRelativeLayout.setVisibility(View.GONE);
            }
            // Runs whether or not a URI came back, so after any successful audio pick only the
            // music button stays usable.
            mButtonPhoto.setEnabled(false);
            mButtonVideo.setEnabled(false);
        }
    }


    /**
     * Resumes a paused clip, or resets the shared player and loads the chosen clip into it again,
     * so a clip that ended or was stopped plays again; then starts it and begins the 100 ms seek
     * bar updates.
     */
    private void playAudio() {


        // When not resuming, the shared player is reset to idle, its stream type is set (this must
        // happen before prepare) and the clip is loaded again.
        if (!audioPaused) {
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try {
                // If setDataSource or prepare throws an IOException, it is only printed and the
                // code goes on to start() below.
                mediaPlayer.setDataSource(getApplicationContext(), audioUri);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // prepare() is synchronous and blocks the main thread until the clip is ready to
                // play.
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared so that only a later pause press can mark the clip as resumable again.
        audioPaused = false;
        mediaPlayer.start();
        long totalDuration = mediaPlayer.getDuration();
        long currentDuration = mediaPlayer.getCurrentPosition();

        utilities.getProgressPercentage(currentDuration, totalDuration);
        mSeekBar.setProgress(mediaPlayer.getCurrentPosition());

        // Starts the self-reposting UpdateSongTime loop. It keeps running until removeCallbacks is
        // called on it: by a drag, a pause or onDestroy.
        myHandler.postDelayed(UpdateSongTime, 100);
        // The buttons swap places: pause is shown while playing, and the pause handler or the
        // completion listener swaps them back.
        mButtonPlay.setVisibility(View.GONE);
        mButtonPause.setVisibility(View.VISIBLE);
    }

    private void playVideo() {

        // Anchors the standard media controls to the video view before playback, then hides the
        // overlay button until the completion listener shows it again.
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        mVideoView.start();
        mVideoButton.setVisibility(View.GONE);
    }

    /**
     * Media wins over text in a fixed order: video, then photo, then audio. The trimmed text only
     * chooses between the media-only and media-with-text methods. For example, a photo with the
     * text "  " trims to empty and goes to postPhoto. With no media, empty text publishes nothing
     * and shows no message.
     */
    private void sendPost() {

        final String status = mEditText.getText().toString().trim();

        // Uses the connectivity value stored in onCreate, not a fresh check.
        if (!isConnected) {
            Toast.makeText(this, "No internet!", Toast.LENGTH_SHORT).show();
        } else if (videoUri != null) {


            if (!TextUtils.isEmpty(status)) {

                postVideoAndText();

            } else {
                postVideo();
            }
        } else if (photoUri != null) {

            if (!TextUtils.isEmpty(status)) {

                postPhotoAndText();

            } else {
                postPhoto();
            }


        } else if (audioUri != null) {

            if (!TextUtils.isEmpty(status)) {


                postAudioAndText();

            } else {

                postAudio();
            }


        } else if (photoUri == null && videoUri == null && audioUri == null) {

            if (!TextUtils.isEmpty(status)) {

                postText();
            }
        }
    }

    /**
     * Uploads the audio clip, fetches its download URL, then writes a post holding that URL, the
     * uid, a readable date and a server timestamp. The FriendsPost fan-out runs only after that
     * write succeeds.
     */
    private void postAudio() {
        mProgress.setMessage("Posting...");
        mProgress.show();
        // A readable date with an abbreviated month, day, two-digit year and 12-hour time, in the
        // device's default locale and time zone. It is also part of the storage file name.
        final String date = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());

        // The name joins the uid, the minute-resolution date and the text "mp3" directly, with no
        // separator between them.
        String audio_name = "Post/" + "audio/" + mCurrentUser.getUid() + date + "mp3";
        final StorageReference filePath = mStorage.child(audio_name);

        filePath.putFile(audioUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                filePath.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        String audio = task.getResult().toString();
                        // push() makes a unique, time-ordered key on the device without a network
                        // round trip. That key becomes the name of the post's FriendsPost entries.
                        final DatabaseReference newPost = mDatabase.push();
                        final String post_key = newPost.getKey();
                        Map postMap = new HashMap();
                        postMap.put("audio", audio);
                        postMap.put("uid", mCurrentUser.getUid());
                        postMap.put("date", date);
                        // The server replaces this placeholder with its own time in milliseconds
                        // when the write arrives, so "time" does not depend on the device clock.
                        postMap.put("time", ServerValue.TIMESTAMP);
                        newPost.setValue(postMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // The author's own FriendsPost entry is written first and holds
                                // only the key of the post under Street/Post. Friends' entries
                                // follow from the one-time read below.
                                database.getReference("FriendsPost").child(mCurrentUser.getUid()).child(post_key).child("post_key").setValue(post_key);
                                // The friends list is read once, so the post goes to the friends
                                // the author has when posting.
                                mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snap) {
                                        // With no Friends node for the user, only the author's
                                        // entry is written.
                                        if (snap.exists()) {

                                            for (DataSnapshot friends : snap.getChildren()) {
                                                String friend_uid = friends.getKey();
                                                database.getReference("FriendsPost").child(friend_uid).child(post_key).child("post_key").setValue(post_key);
                                            }

                                        }

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                                // Runs right after the friends read is registered, so the dialog
                                // closes and MainActivity opens without waiting for the friends'
                                // entries to be written.
                                mProgress.dismiss();
                                Intent intent = new Intent(MainPostActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                                // If the post write fails, the user still goes to MainActivity and
                                // sees the error message as a toast.
                                String error = e.getMessage().toString();
                                mProgress.dismiss();
                                Intent intent = new Intent(MainPostActivity.this, MainActivity.class);
                                startActivity(intent);
                                Toast.makeText(MainPostActivity.this, "Error:" + error, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });
            }
        }).addOnFailureListener(uploadFailed);
    }


    /**
     * Same steps as postAudio plus the trimmed text as "audio_status". The post key is taken
     * before the upload, but push() only makes the key locally, so a failed upload writes nothing
     * under it.
     */
    private void postAudioAndText() {
        final String status = mEditText.getText().toString().trim();
        mProgress.setMessage("Posting...");
        mProgress.show();
        final String date = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());

        final DatabaseReference newPost = mDatabase.push();
        final String post_key = newPost.getKey();
        String audio_name = "Post/" + "audio/" + mCurrentUser.getUid() + date + "mp3";
        final StorageReference filePath = mStorage.child(audio_name);

        // Listens for completion, not success; a failed upload closes the dialog and leaves the
        // post on this screen, so the URL fetch below runs only after a successful one.
        filePath.putFile(audioUri).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {


            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                if (!task.isSuccessful()) {
                    // Reuses the shared failure listener so that a failed upload here behaves the
                    // same as it does in the other media methods.
                    uploadFailed.onFailure(task.getException());
                    return;
                }

                filePath.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        // The database write and FriendsPost fan-out below repeat postAudio, with
                        // "audio_status" added to the map.
                        String audio = task.getResult().toString();

                        Map postMap = new HashMap();
                        postMap.put("audio_status", status);
                        postMap.put("audio", audio);
                        postMap.put("uid", mCurrentUser.getUid());
                        postMap.put("date", date);
                        postMap.put("time", ServerValue.TIMESTAMP);
                        newPost.setValue(postMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                database.getReference("FriendsPost").child(mCurrentUser.getUid()).child(post_key).child("post_key").setValue(post_key);
                                mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snap) {
                                        if (snap.exists()) {

                                            for (DataSnapshot friends : snap.getChildren()) {
                                                String friend_uid = friends.getKey();
                                                database.getReference("FriendsPost").child(friend_uid).child(post_key).child("post_key").setValue(post_key);
                                            }

                                        }

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                                mProgress.dismiss();
                                Intent intent = new Intent(MainPostActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                                String error = e.getMessage().toString();
                                mProgress.dismiss();
                                Intent intent = new Intent(MainPostActivity.this, MainActivity.class);
                                startActivity(intent);
                                Toast.makeText(MainPostActivity.this, "Error:" + error, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Each run reads the player's duration and position, both in milliseconds, and sets the bar to
     * the value from utilities.getProgressPercentage. It then reposts itself after 100 ms, about
     * ten updates a second, until removeCallbacks stops it.
     */
    private Runnable UpdateSongTime = new Runnable() {
        @Override
        public void run() {

            long totalDuration = mediaPlayer.getDuration();
            long currentDuration = mediaPlayer.getCurrentPosition();
            int progress = utilities.getProgressPercentage(currentDuration, totalDuration);
            mSeekBar.setProgress(progress);

            myHandler.postDelayed(this, 100);
        }
    };

    /**
     * Same upload, URL and write steps as postAudio, storing the image URL as "post_image". Failed
     * uploads go to uploadFailed.
     */
    private void postPhoto() {
        mProgress.setMessage("Posting....");
        mProgress.show();
        final DatabaseReference newPost = mDatabase.push();
        final String post_key = newPost.getKey();

        final String date = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());

        // The file name joins the string form of mCurrentUser, the date and "jpg".
        String image_name = "Post/" + "image/" + mCurrentUser + date + "jpg";
        final StorageReference filePath = mStorage.child(image_name);

        filePath.putFile(photoUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(final UploadTask.TaskSnapshot taskSnapshot) {

                filePath.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        String image = task.getResult().toString();
                        Map postMap = new HashMap();
                        postMap.put("post_image", image);
                        postMap.put("uid", mCurrentUser.getUid());
                        postMap.put("date", date);
                        postMap.put("time", ServerValue.TIMESTAMP);
                        newPost.setValue(postMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Fan-out as in postAudio: the author's entry first, then one
                                // entry for each friend uid found in a single read.
                                database.getReference("FriendsPost").child(current_user).child(post_key).child("post_key").setValue(post_key);
                                mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snap) {
                                        if (snap.exists()) {

                                            for (DataSnapshot friends : snap.getChildren()) {
                                                String friend_uid = friends.getKey();
                                                database.getReference("FriendsPost").child(friend_uid).child(post_key).child("post_key").setValue(post_key);
                                            }

                                        }

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });


                                mProgress.dismiss();
                                Intent intent = new Intent(MainPostActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                                String error = e.getMessage().toString();
                                mProgress.dismiss();
                                Intent intent = new Intent(MainPostActivity.this, MainActivity.class);
                                startActivity(intent);
                                Toast.makeText(MainPostActivity.this, "Error:" + error, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });
            }
        }).addOnFailureListener(uploadFailed);
    }

    /**
     * Same as postPhoto plus the trimmed text stored as "image_status". The text is read again
     * here rather than passed in from sendPost.
     */
    private void postPhotoAndText() {
        final String status = mEditText.getText().toString().trim();

        mProgress.setMessage("Posting....");
        mProgress.show();
        final DatabaseReference newPost = mDatabase.push();
        final String post_key = newPost.getKey();

        final String date = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());

        String image_name = "Post/" + "image/" + mCurrentUser + date + "jpg";
        final StorageReference filePath = mStorage.child(image_name);

        filePath.putFile(photoUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(final UploadTask.TaskSnapshot taskSnapshot) {


                filePath.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        String image = task.getResult().toString();
                        Map postMap = new HashMap();
                        postMap.put("image_status", status);
                        postMap.put("post_image", image);
                        postMap.put("uid", mCurrentUser.getUid());
                        postMap.put("date", date);
                        postMap.put("time", ServerValue.TIMESTAMP);
                        newPost.setValue(postMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                database.getReference("FriendsPost").child(current_user).child(post_key).child("post_key").setValue(post_key);
                                mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snap) {
                                        if (snap.exists()) {

                                            for (DataSnapshot friends : snap.getChildren()) {
                                                String friend_uid = friends.getKey();
                                                database.getReference("FriendsPost").child(friend_uid).child(post_key).child("post_key").setValue(post_key);
                                            }

                                        }

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                                mProgress.dismiss();
                                Intent intent = new Intent(MainPostActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                                String error = e.getMessage().toString();
                                mProgress.dismiss();
                                Intent intent = new Intent(MainPostActivity.this, MainActivity.class);
                                startActivity(intent);
                                Toast.makeText(MainPostActivity.this, "Error:" + error, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });
            }
        }).addOnFailureListener(uploadFailed);
    }

    /**
     * Same as postVideo plus the trimmed text stored as "video_status".
     */
    private void postVideoAndText() {

        final String status = mEditText.getText().toString().trim();
        mProgress.setMessage("Posting....");
        mProgress.show();
        final DatabaseReference newPost = mDatabase.push();
        final String post_key = newPost.getKey();
        final String date = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());

        // A random UUID, not the date, makes this name distinct on each call.
        String video_name = "Post/" + "videos/" + mCurrentUser + UUID.randomUUID() + "jpg";
        final StorageReference filePath = mStorage.child(video_name);

        filePath.putFile(videoUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(final UploadTask.TaskSnapshot taskSnapshot) {

                filePath.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        String videos = task.getResult().toString();
                        Map postMap = new HashMap();
                        postMap.put("video_status", status);
                        postMap.put("post_video", videos);
                        postMap.put("uid", mCurrentUser.getUid());
                        postMap.put("date", date);
                        postMap.put("time", ServerValue.TIMESTAMP);
                        newPost.setValue(postMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                database.getReference("FriendsPost").child(current_user).child(post_key).child("post_key").setValue(post_key);
                                mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snap) {
                                        if (snap.exists()) {

                                            for (DataSnapshot friends : snap.getChildren()) {
                                                String friend_uid = friends.getKey();
                                                database.getReference("FriendsPost").child(friend_uid).child(post_key).child("post_key").setValue(post_key);
                                            }

                                        }

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                                mProgress.dismiss();
                                Intent intent = new Intent(MainPostActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                                String error = e.getMessage().toString();
                                mProgress.dismiss();
                                Intent intent = new Intent(MainPostActivity.this, MainActivity.class);
                                startActivity(intent);
                                Toast.makeText(MainPostActivity.this, "Error:" + error, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });
            }
        }).addOnFailureListener(uploadFailed);
    }

    /**
     * Uploads the picked video, then writes its download URL as "post_video" together with the
     * uid, the date and the server timestamp.
     */
    private void postVideo() {
        mProgress.setMessage("Posting....");
        mProgress.show();
        final DatabaseReference newPost = mDatabase.push();
        final String post_key = newPost.getKey();

        final String date = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());

        // This name is built from the string form of mCurrentUser and the minute-resolution date.
        String video_name = "Post/" + "videos/" + mCurrentUser + date + "jpg";
        final StorageReference filePath = mStorage.child(video_name);

        filePath.putFile(videoUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(final UploadTask.TaskSnapshot taskSnapshot) {

                filePath.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        String videos = task.getResult().toString();
                        Map postMap = new HashMap();
                        postMap.put("post_video", videos);
                        postMap.put("uid", mCurrentUser.getUid());
                        postMap.put("date", date);
                        postMap.put("time", ServerValue.TIMESTAMP);
                        newPost.setValue(postMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                database.getReference("FriendsPost").child(current_user).child(post_key).child("post_key").setValue(post_key);
                                mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snap) {
                                        if (snap.exists()) {

                                            for (DataSnapshot friends : snap.getChildren()) {
                                                String friend_uid = friends.getKey();
                                                database.getReference("FriendsPost").child(friend_uid).child(post_key).child("post_key").setValue(post_key);
                                            }

                                        }

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                                mProgress.dismiss();
                                Intent intent = new Intent(MainPostActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                                String error = e.getMessage().toString();
                                mProgress.dismiss();
                                Intent intent = new Intent(MainPostActivity.this, MainActivity.class);
                                startActivity(intent);
                                Toast.makeText(MainPostActivity.this, "Error:" + error, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });
            }
        }).addOnFailureListener(uploadFailed);
    }


    /**
     * Text-only post with nothing to upload: the map is written straight to a new pushed key under
     * Street/Post.
     */
    private void postText() {

        final String status = mEditText.getText().toString().trim();

        mProgress.setMessage("Posting.....");
        mProgress.show();

        final String date = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());
        final DatabaseReference newPost = mDatabase.push();

        final String post_key = newPost.getKey();
        Map postMap = new HashMap();
        postMap.put("status", status);
        postMap.put("uid", mCurrentUser.getUid());
        postMap.put("date", date);
        postMap.put("time", ServerValue.TIMESTAMP);
        // A single completion listener handles both outcomes by checking isSuccessful, instead of
        // separate success and failure listeners.
        newPost.setValue(postMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                if (task.isSuccessful()) {
                    database.getReference("FriendsPost").child(current_user).child(post_key).child("post_key").setValue(post_key);
                    mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snap) {
                            if (snap.exists()) {

                                for (DataSnapshot friends : snap.getChildren()) {
                                    String friend_uid = friends.getKey();
                                    database.getReference("FriendsPost").child(friend_uid).child(post_key).child("post_key").setValue(post_key);
                                }

                            }

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    mProgress.dismiss();
                    Intent intent = new Intent(MainPostActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {

                    // On failure the user still leaves for MainActivity, and the toast is shown
                    // after finish() has been called.
                    mProgress.dismiss();
                    Intent intent = new Intent(MainPostActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    Toast.makeText(MainPostActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * super.onBackPressed() finishes the activity by default; a playing preview is then stopped so
     * it doesn't keep sounding while the screen closes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Stops the seek bar updates, releases the player and removes the user listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loop is removed before release so that UpdateSongTime can't read the position of a
        // released player.
        myHandler.removeCallbacks(UpdateSongTime);
        mediaPlayer.release();
        listeners.removeAll();
    }
}
