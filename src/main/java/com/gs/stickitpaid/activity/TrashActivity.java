/*
 * Shows trashed notes as a grid of note icons and opens one in TrashNoteViewActivity when it is
 * tapped. Loading runs in an AsyncTask: the background step fetches the list from DBManager and
 * also stores it in the manager's mTrashList, and the UI-thread step wraps it in a fresh adapter.
 * Each icon carries its note id as a view tag, which the click handler passes on. When the note
 * screen returns RESULT_OK, the trash is reloaded.
 */
package com.gs.stickitpaid.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gs.stickitpaid.DBManager;
import com.gs.stickitpaid.Note;
import com.gs.stickitpaid.NoteIconView;
import com.gs.stickitpaid.R;
import com.gs.stickitpaid.Utils;

import java.util.ArrayList;

public class TrashActivity extends AppCompatActivity 
{
	/**
	 * This is the request code for the note screen, matched in onActivityResult.
	 */
	public static final int ACTIVITY_NOTE_VIEW=100;
	GridView mGridView;
	NoteAdapter mAdapter;
	DBManager mDBManager;
	ArrayList<Note> mTrashNotes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The theme is set before super.onCreate so it applies when the activity's views are
		// created.
		setTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trash);
		init();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();

		if (id == android.R.id.home) 
		{
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void init()
	{
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mDBManager=DBManager.getIntance(this);
		mGridView=(GridView)findViewById(R.id.grid);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				Intent intent = new Intent(TrashActivity.this,TrashNoteViewActivity.class);
				// The tag set in getView is the note id, and the cast expects it to be boxed as an
				// Integer.
				intent.putExtra("id", (Integer)view.getTag());
				startActivityForResult(intent, ACTIVITY_NOTE_VIEW);//TrashNoteViewActivity
			}
		});
		
		loadTrash();
	}
	
	private void loadTrash()
	{
		new Loader().execute();
	}
	
	private void setTheme()
	{
		int theme = getSharedPreferences("sticky_prefs",MODE_PRIVATE).getInt("theme",0);
		if(theme==3)
		{
			setTheme(R.style.NewAppTheme4);
		}
		if(theme==0)
		{
			setTheme(R.style.NewAppTheme1);
		}
		if(theme==1)
		{
			setTheme(R.style.NewAppTheme2);
		}
		if(theme==2)
		{
			setTheme(R.style.NewAppTheme3);
		}
		if(theme==4)
		{
			setTheme(R.style.NewAppTheme5);
		}
		// Utils.getTheme is applied after the fixed mapping above, so its theme is the last one
		// set.
		setTheme(Utils.getTheme(theme));
	}
	
	class Loader extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			// This runs off the UI thread, and the list is shared with DBManager through
			// mTrashList.
			mTrashNotes=mDBManager.loadTrash();
			mDBManager.mTrashList=mTrashNotes;
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// A new adapter is made on the UI thread for each load, so a reload replaces the whole
			// grid.
			mAdapter=new NoteAdapter();
			mAdapter.mLocalList=mTrashNotes;
			mGridView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
	
	
	class NoteAdapter extends BaseAdapter
	{
		ArrayList<Note> mLocalList;
		@Override
		public int getCount() 
		{
			// The grid shows nothing until a list is attached.
			if(mLocalList==null)
			{
				return 0;
			}
			return mLocalList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			
			return mLocalList.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			
			// Item ids are not used, because clicks identify notes by the view tag instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Note note=mLocalList.get(position);
			NoteIconView icon=null;
			
			// Reuses the view when the grid supplies one for recycling.
			if(convertView==null)
			{
				icon=(NoteIconView)getLayoutInflater().inflate(R.layout.note_iconview, null);
			}
			else
			{
				icon=(NoteIconView)convertView;
			}
			
			icon.setTag(note.noteid);
			icon.setText(note.content);
			
			if(note.reminderenabled.intValue()==1)
			{
				// Invisible keeps the indicator's space so that icons stay aligned.
				icon.mReminderIndicator.setVisibility(View.VISIBLE);
			}
			else
			{
				icon.mReminderIndicator.setVisibility(View.INVISIBLE);
			}
			
            // Clearing the background first matters for recycled views: a colorid outside 0 to 7
            // matches no branch below and is left with no background rather than the previous
            // note's color.
            icon.setBackgroundDrawable(null);
			
			// colorid n uses drawable post_note_(n+1); for example, 3 gives post_note_4.
			if(note.colorid==0)
            {
            	icon.setBackgroundResource(R.drawable.post_note_1);
			}
			else if(note.colorid==1)
            {
            	icon.setBackgroundResource(R.drawable.post_note_2);
            }
            else if(note.colorid==2)
            {
            	icon.setBackgroundResource(R.drawable.post_note_3);
            }
            else if(note.colorid==3)
            {
            	icon.setBackgroundResource(R.drawable.post_note_4);
            }
            else if(note.colorid==4)
            {
            	icon.setBackgroundResource(R.drawable.post_note_5);
            }
            else if(note.colorid==5)
            {
            	icon.setBackgroundResource(R.drawable.post_note_6);
            }
            else if(note.colorid==6)
            {
            	icon.setBackgroundResource(R.drawable.post_note_7);
            }
            else if(note.colorid==7)
            {
            	icon.setBackgroundResource(R.drawable.post_note_8);
            }
			
			
			return icon;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(requestCode==ACTIVITY_NOTE_VIEW&&resultCode==RESULT_OK)
		{
			// A result of RESULT_OK from the note screen reloads the list so the grid matches the
			// database.
			loadTrash();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
