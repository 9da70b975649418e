/*
 * Shows the stored labels as a list where each label can be renamed or deleted and new ones added,
 * all backed by DBManager. Every tap on a row button or the add button goes through the one
 * onClick, which copies the tapped label into mClickedTag before opening a dialog; the dialog
 * callbacks then read mClickedTag and the shared mTagText field. After each database change the
 * list is rebuilt from mDbManager.mTagsList by loadTags. A deletion first fades the row out and
 * rebuilds the list once the fade ends.
 */
package com.gs.stickitpaid.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.gs.stickitpaid.DBManager;
import com.gs.stickitpaid.Label;
import com.gs.stickitpaid.R;
import com.gs.stickitpaid.Utils;

import java.util.ArrayList;

public class ManageLabelsActivity extends AppCompatActivity implements View.OnClickListener {

    LinearLayout mHolder;
    LinearLayout mAdHolder;
    Label mClickedTag;
    DBManager mDbManager;
    EditText mTagText;

    /**
     * Row views in the order loadTags added them to mHolder; animateRemove searches this list to
     * find the row for a label.
     */
    ArrayList<View> mAddedViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be applied before setContentView inflates the layout, or the views
        // would be built with the default theme.
        setTheme();
        setContentView(R.layout.activity_manage_tags);
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and simply closes this screen.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            ManageLabelsActivity.this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setTheme() {
        // A missing "theme" key reads as 0, so NewAppTheme1 is applied first.
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        int currentTheme = prefs.getInt("theme", 0);
        // The calls run in order and each applies its style on top, so theme 2 gets NewAppTheme3,
        // then Utils.getTheme(2), then PreferenceScreen last; a value outside 0 to 4 gets only the
        // style from Utils.getTheme.
        if (currentTheme == 3) setTheme(R.style.NewAppTheme4);
        if (currentTheme == 0) setTheme(R.style.NewAppTheme1);
        if (currentTheme == 1) setTheme(R.style.NewAppTheme2);
        if (currentTheme == 2) setTheme(R.style.NewAppTheme3);
        if (currentTheme == 4) setTheme(R.style.NewAppTheme5);
        setTheme(Utils.getTheme(currentTheme));
        if (currentTheme == 2) setTheme(R.style.PreferenceScreen);
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setSupportActionBar was called just above, so the action bar exists here; the arrow it
        // shows is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mHolder = findViewById(R.id.tags_list);
        mDbManager = DBManager.getIntance(this);
        mAdHolder = findViewById(R.id.label_ad_holder);

        // hide the sort and search controls on this screen
        findViewById(R.id.sort_button_holder_1).setVisibility(View.INVISIBLE);
        // INVISIBLE rather than GONE keeps the space these controls take in the shared layout.
        findViewById(R.id.sort_button_holder_2).setVisibility(View.INVISIBLE);
        findViewById(R.id.search_note).setVisibility(View.INVISIBLE);

        // The add button's click reaches the add_note case of onClick, which opens addDialog.
        findViewById(R.id.add_note).setOnClickListener(this);

        loadTags();
    }


    private void loadTags() {
        LayoutInflater inflater = getLayoutInflater();
        ArrayList<Label> labels = mDbManager.mTagsList;

        // Both the tracking list and the container are emptied first, so a rebuild after an add,
        // rename or delete never shows rows twice.
        mAddedViews.clear();
        mHolder.removeAllViews();

        for (Label label : labels) {
            View view = inflater.inflate(R.layout.tag_item_manage, null);
            ((TextView) view.findViewById(R.id.label_name)).setText(label.name);
            ((TextView) view.findViewById(R.id.label_name)).setTypeface(null);
            View button = view.findViewById(R.id.label_delete);
            button.setOnClickListener(this);
            // The same Label is set as the tag on the delete button, the edit button and the row
            // root: onClick reads the button tags and animateRemove reads the row tag.
            button.setTag(label);
            View editImage = view.findViewById(R.id.label_edit);
            editImage.setTag(label);
            editImage.setOnClickListener(this);
            view.setTag(label);
            mAddedViews.add(view);
            mHolder.addView(view);
        }
    }

    private void animateRemove(Label label) {
        //get this item's corresponding view
        View viewToRemove = null;
        // Rows are matched by id, not by reference, because mClickedTag is a copy made in onClick
        // and is never the object stored in a row's tag.
        for (View view : mAddedViews)
            if (((Label) view.getTag()).id.equals(label.id)) {
                viewToRemove = view;
                break;
            }

        // If no row has that id, nothing fades and the list is not rebuilt.
        if (viewToRemove != null) {
            // Fades the row from fully opaque to transparent over 1000 ms; the row is only removed
            // when onAnimationEnd rebuilds the whole list.
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(1000);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadTags();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            viewToRemove.startAnimation(animation);
        }
    }

    private void confirmDelete() {
        AlertDialog.Builder builder;
        builder = new MaterialAlertDialogBuilder(this);
        // The label name fills the format placeholder in the confirmation message.
        builder.setMessage(String.format(getString(R.string.delete_tag_confim), mClickedTag.name))
                .setTitle(R.string.confirm_delete)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The database delete runs before the fade, so the rebuild after the
                        // animation reads the list after the delete.
                        mDbManager.deleteTag(mClickedTag);
                        animateRemove(mClickedTag);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null);
        // This clears the title set above, so the dialog shows only the message.
        builder.setTitle(null);
        builder.create().show();
    }

    private void renameDialog() {
        // A new EditText is kept in mTagText on every call so the OK callback reads the field of
        // the dialog that is open now.
        mTagText = new EditText(this);
        mTagText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout layout = new LinearLayout(this);
        layout.addView(mTagText);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The EditText sits inside a LinearLayout so that these margins take effect; setMargins
        // takes pixels, so the 30 is not scaled by screen density.
        params.setMargins(30, 0, 30, 0);
        mTagText.setLayoutParams(params);
        // The field starts with the current name so the user edits it rather than retyping it.
        mTagText.setText(mClickedTag.name);
        AlertDialog.Builder builder;
        builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.rename_label)
                .setCancelable(true)
                .setView(layout)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String text = mTagText.getText().toString().trim();
                        if (TextUtils.isEmpty(text)) {
                            Toast.makeText(ManageLabelsActivity.this, getString(R.string.empty_label), Toast.LENGTH_SHORT).show();
                        } else {
                            // Only the copy in mClickedTag is renamed; the row's own Label keeps
                            // its old name until loadTags rebuilds the list.
                            mClickedTag.name = text;
                            updateTag(mClickedTag);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null);

        AlertDialog alert = builder.create();
        Window window = alert.getWindow();
        // Asks for the soft keyboard to open with the dialog so the focused field can be typed
        // into at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mTagText.requestFocus();
        alert.show();
    }

    private void addDialog() {
        mTagText = new EditText(this);
        mTagText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout layout = new LinearLayout(this);
        layout.addView(mTagText);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(30, 0, 30, 0);
        mTagText.setLayoutParams(params);
        AlertDialog.Builder builder;
        builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.add_tag)
                .setCancelable(true)
                .setView(layout)
                .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String text = mTagText.getText().toString().trim();
                        // Unlike rename, the empty check happens inside addTag rather than here.
                        addTag(text);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null);

        AlertDialog alert = builder.create();
        Window window = alert.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mTagText.requestFocus();

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Detaches any editor action listener when the dialog closes, since mTagText is
                // reused by the next dialog.
                mTagText.setOnEditorActionListener(null);
            }
        });
        alert.show();
    }


    @Override
    public void onClick(View view) {
        Label tag;
        switch (view.getId()) {

            case R.id.label_delete:
                tag = (Label) view.getTag();
                // A copy is taken so that changes made by the dialogs do not touch the Label held
                // as a row's tag.
                mClickedTag = new Label(tag.id, tag.name);
                confirmDelete();
                break;
            case R.id.label_edit:
                tag = (Label) view.getTag();
                mClickedTag = new Label(tag.id, tag.name);
                renameDialog();
                break;

            case R.id.add_note:
                addDialog();
                break;

        }
    }

    private void addTag(String label) {
        // The add dialog trims the name before this check, as rename does before its own.
        if (TextUtils.isEmpty(label)) {
            Toast.makeText(this, getString(R.string.empty_label), Toast.LENGTH_SHORT).show();
            return;
        }
        boolean duplicate = false;
        ArrayList<Label> labels = mDbManager.mTagsList;
        // The comparison ignores case and scans the whole list, so "Work" counts as a duplicate of
        // an existing "work".
        for (Label existing : labels)
            if (existing.name.equalsIgnoreCase(label)) duplicate = true;

        if (!duplicate) {
            // The new label is handed to DBManager with id 0, and the list is reloaded right
            // after.
            Label newLabel = new Label(0, label);
            mDbManager.addTag(newLabel);
            loadTags();
        } else {
            Toast.makeText(this, getString(R.string.label_duplicate), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateTag(Label label) {
        boolean duplicate = false;
        ArrayList<Label> labels = mDbManager.mTagsList;
        for (Label existing : labels)
            if (existing.name.equalsIgnoreCase(label.name) && !existing.id.equals(mClickedTag.id))
                duplicate = true;

        if (!duplicate) {
            mDbManager.updateTag(label);
            loadTags();
        } else {
            Toast.makeText(this, getString(R.string.label_duplicate), Toast.LENGTH_SHORT).show();
        }
    }
}
