/*
 * Hosts the puzzle screen: it builds the layout, requests network permissions and sets up the
 * toolbar and the fading solution text, then hands all these views to a PuzzleView that holds the
 * game. The button handlers and lifecycle callbacks only forward to that PuzzleView, so it has to
 * exist, as created in onCreate, before any of them runs. The two remaining methods open web pages
 * through a browsable VIEW intent.
 */
package com.syronex.taquin80;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private PuzzleView puzzle_view;

    private final String[] permissions = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};
    /**
     * ok stays true only if every permission is already granted. The first missing one stops the
     * scan and requests the whole array at once with request code 0. A null context or array
     * counts as granted and requests nothing.
     */
    private void checkPermissions(final Context context, final String... permissions)
    {
        boolean ok = true;
        if ((context != null) && (permissions != null)) for (final String permission : permissions)  if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)  {
                ok = false;
                break;
        }
        if (!ok) ActivityCompat.requestPermissions(this, permissions, 0);
    }

    public void onClickHelp(View v) { puzzle_view.onHintClick(); }
    public void onClickLoad(View v) {
        puzzle_view.onLoadClick();
    }
    public void onClickPlay(View v) {
        puzzle_view.onSoundButtonClick();
    }
    public void onClickRestart(View view) {
        puzzle_view.onRestartClick();
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Request the network permissions if they are not granted yet
        checkPermissions(getApplicationContext(), permissions);

        final ProgressBar progressBar = findViewById(R.id.progressBarPlay);
        // MULTIPLY tints the bar's drawable red.
        progressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        final ImageButton imageButton = findViewById(R.id.imageButton3);
        final TextSwitcher solutionEdit = findViewById(R.id.solution);
        // setCurrentText shows the text without playing the fade animations set below.
        solutionEdit.setCurrentText(" ");
        Animation in = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
        // New text fades in over 5 s while the old text fades out over 1 s.
        in.setDuration(5000);
        Animation out = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
        out.setDuration(1000);
        solutionEdit.setInAnimation(in);
        solutionEdit.setOutAnimation(out);

        // Create the puzzle view
        puzzle_view = new PuzzleView(this, getApplicationContext(), findViewById(R.id.surface), findViewById(R.id.percentageEdit) , progressBar,imageButton,solutionEdit, findViewById(R.id.progress));
    }

    /**
     * State is saved at pause and restored at resume. onResume also runs right after onCreate, so
     * restoreState runs on a first launch too.
     */
    public void onPause() {
        super.onPause();
        puzzle_view.saveState();
    }

    public void onResume() {
        super.onResume();
        puzzle_view.restoreState();
    }

    /**
     * Sound resources are freed at stop, which comes after the pause save.
     */
    public void onStop() {
        super.onStop();
        puzzle_view.releaseSoundResources();
    }

    public void openBrowser(View view) {
        String link;
        // Only the French language code "fr" gets the French page; every other language gets the
        // English one.
        String userLocale = Locale.getDefault().getLanguage();

        if (userLocale.toLowerCase().equals("fr"))
            link = "https://www.puzzleapps.example/apps/apps_fr.html";
        else
            link = "https://www.puzzleapps.example/apps/apps_en.html";


        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }


    public void openMusic(View view) {
        String link = puzzle_view.getMusicLink();
        // An empty link opens nothing. getMusicLink must not return null, since length() is called
        // on it.
        if(link.length() == 0) return;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }

}
