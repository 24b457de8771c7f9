/*
 * Runs one round of a question game on one screen. A background request fetches a '~'-separated
 * question from the server, or takes one from the local cache, and preloadQuestion parses it. Then
 * loadNextQuestion starts a typing thread whose messages reveal the question letter by letter, and
 * typeOver starts a clock thread that ticks through hTimer until the player answers or the round
 * time runs out. answerDone scores the answer and postUpdate sends the result. Static fields carry
 * the previous round's id and feedback across the restart done by nextLevel, and a state array
 * keeps a round alive across configuration changes.
 */
package com.obnevo.chgkd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.security.SecureRandom;

public class GameScreen extends Activity 
{
	/**
	 * Points at the most recently created screen; set in onCreate and not cleared anywhere here.
	 */
	public static GameScreen Instance;
	/**
	 * Intro and clock sound players; restartPlayer returns null for them when sound is off.
	 */
	static MediaPlayer mpStart;
	static MediaPlayer mpTrata;
	public static final String TAG="CHGK";
	/**
	 * Static, so the id of the question just played survives nextLevel's restart of the activity
	 * and goes into the next request key in requestPreload.
	 */
	public static int mQuestionId;
	/**
	 * Player feedback on the last question (marked right, liked, disliked); static so it reaches
	 * the next screen's request, and reset by loadNextQuestion once a new question starts.
	 */
	static private boolean bAnswerCorrect;
	static private boolean bLike;
	static private boolean bDislike;

	/**
	 * Replaced by the package versionCode in onCreate; keeps 1 if the package lookup fails.
	 */
	public static int mVersion=1;

	EditText mTxtAnswer;
	TextView mTxtQuestion;
	TextView mTxtMin;
	TextView mTxtSec;
	TextView mTxtAuthor;
	TextView mTxtSkip;
	TextView mTxtLoss;
	TextView mTxtScore;
	TextView mTxtWins;
	TextView mTxtCommentary;
	TextView mTxtRank;
	TextView mTxtAverageTime;
	TextView mTxtHintsUsed;
	TextView mTxtAnswerHeader;
	TextView mLanguageLed;
	FrameLayout mRatingTouchPanel;
	
	CheckBox mCheckAnswerCorrect;
	CheckBox mCheckAnswerLike;
	CheckBox mCheckAnswerDislike;

	RelativeLayout mAnswerNotCountLayout;
	LinearLayout mFinalFrame;
	FrameLayout mRightFrame;
	
	Animation _rotate;
	Resources mRes;
	
	ScrollView mScrollView;
	RelativeLayout mRelativeLayout;
	
	private String _question;
	public DBUtil mUtil;
	public AdModule mAdModule;
	private Handler mTextHandler;
	private Handler hTimer;
	private Thread tTypeTimer;
	private Thread tGameTimer;

	/**
	 * Set by every answerDone call, including one that only asks to refine; restored after
	 * rotation to decide whether the result is rebuilt.
	 */
	private boolean bAnswerDone;

	/**
	 * Set by typeOver once the whole question is shown; after rotation it decides whether typing
	 * resumes or the clock restarts.
	 */
	private boolean bTypeOver;

	/**
	 * Index of the last character the typing thread posted; saved so typing can resume there after
	 * rotation.
	 */
	private int mTyperPos;
	/**
	 * Holds the question while it is typed; answerDone replaces it with the coloured result text.
	 */
	private SpannableStringBuilder mSpannable;
	/**
	 * Polled by the clock thread every tick; set when a result is given or the screen is
	 * destroyed, and skipQuestion reads it to tell whether the result is already on screen.
	 */
	private boolean mStopTimer;
	private int _minutes;
	private int _seconds;
	private int mQuestionType;  //question type; 7 is a quiz question
	/**
	 * First character index for the typing thread: 0 for a new question, the saved mTyperPos after
	 * rotation.
	 */
	private int mStartTypePos;
	/**
	 * 0 to 3, raised only by helpClick; each hint divides the points in answerDone.
	 */
	int mHintsUsed;
	/**
	 * Round length in seconds: 300 gives five minutes before timeOver fills in no answer.
	 */
	int mRoundTime=300;
	/**
	 * Answers slower than this all get the lowest time factor in answerDone.
	 */
	int mMinRoundTime=60; //Sec
	private int mPoints;
	String mDeviceId;
	private String szQuestion;
	private String szAuthor;
	private String szComment;
	/**
	 * Up to three accepted answers; index 0 is the one shown as correct and the one hints are
	 * built from.
	 */
	private String szAnswers[]=new String[3];
	/**
	 * Wall-clock millis when the clock started; 0 until startTimer sets it, and kept across
	 * rotation so elapsed time carries on.
	 */
	long mMeasureStart;
	private String mVersionName;
	
	/**
	 * Loaded from the no_rank preference; when set, no result is posted and the name dialog is not
	 * shown.
	 */
	boolean mUseNoRank;
	private NameDialog mDialog;
	
	/**
	 * Trimmed wrong answer of the last round, sent in the next request key; loadNextQuestion
	 * empties it.
	 */
	private static String szWrongAnswer;
	
	FrameLayout mLytWaitPane;
	ImageView mImgWaitIcon;
	
	/**
	 * Fully transparent colour for the characters not yet typed, so the whole question is laid out
	 * from the start and only its colour changes.
	 */
	ForegroundColorSpan _fcs_transparent=new ForegroundColorSpan(Color.argb(0, 0, 0, 0));
	/**
	 * Colour of the typed part: purple for question type 7, yellow otherwise; both are built in
	 * loadNextQuestion or readSavedState.
	 */
	ForegroundColorSpan _fcs_yellow;
	ForegroundColorSpan _fcs_purple;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Binds the views, makes or loads the device id, wires the listeners, then either restores
		// a retained round or requests a new question.
		super.onCreate(savedInstanceState);   
		setContentView(R.layout.game);

		Instance=this;
		overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
		
		mRes=getResources();
		mUtil=new DBUtil(this);
		mAdModule=new AdModule(this);
		mAdModule.init();
	
		SharedPreferences pref_main = getSharedPreferences("com.obnevo.chgkd", MODE_PRIVATE);
		mDeviceId=pref_main.getString("device_id", null);
		
		// First launch only: a random 64-bit number, which may be negative, becomes the decimal id
		// and is stored so later launches reuse it.
		if (mDeviceId==null)
		{
			SecureRandom rnd=new SecureRandom();
			mDeviceId=""+rnd.nextLong();
			SharedPreferences.Editor ed = pref_main.edit();
			ed.putString("device_id", mDeviceId);
			ed.commit();
		}
		
		mUseNoRank=pref_main.getBoolean("no_rank", false);
		
		mTxtQuestion = (TextView)findViewById(R.id.txtQuestion);
		mTxtAuthor = (TextView)findViewById(R.id.txtAuthor);
		mTxtCommentary = (TextView)findViewById(R.id.txtComment);
		mTxtAnswer = (EditText)findViewById(R.id.txtAnswer);
		mTxtHintsUsed = (TextView)findViewById(R.id.txtHelpsUsed);
		mLanguageLed = (TextView)findViewById(R.id.txtLanguageLed);
		mTxtWins = (TextView)findViewById(R.id.txtWins);
		mTxtLoss = (TextView)findViewById(R.id.txtErrors);
		mTxtSkip = (TextView)findViewById(R.id.txtSkip);
		mTxtRank = (TextView)findViewById(R.id.txtRank);
		mTxtScore = (TextView)findViewById(R.id.txtScores);
		mTxtAverageTime = (TextView)findViewById(R.id.txtMidTime);
		mCheckAnswerCorrect = (CheckBox)findViewById(R.id.chkAnswerRight);
		mCheckAnswerLike = (CheckBox)findViewById(R.id.chkAnswerLike);
		mCheckAnswerDislike = (CheckBox)findViewById(R.id.chkAnswerDisLike);
		mScrollView = (ScrollView)findViewById(R.id.scrlLayout);
		mRelativeLayout = (RelativeLayout)findViewById(R.id.relLayout);

		_rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_wait);
		
		mLytWaitPane=(FrameLayout)findViewById(R.id.lytWaitPane1);
		mImgWaitIcon=(ImageView)findViewById(R.id.icnWait1);
		
		// All listeners and the rest of the setup run only when the layout has the answer-right
		// check box; without it onCreate ends after binding views.
		if (mCheckAnswerCorrect!=null)
		{
			mCheckAnswerCorrect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					bAnswerCorrect=isChecked;
				}
			});
			
			// Like and dislike exclude each other: checking like while dislike is checked unchecks
			// dislike, whose own listener then stores false.
			mCheckAnswerLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					bLike=isChecked;
					if (bLike && mCheckAnswerDislike.isChecked())
					{
						mCheckAnswerDislike.setChecked(!isChecked);
						bDislike=false;
					}
				}
			});
			
			mCheckAnswerDislike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					bDislike=isChecked;
					if (bDislike && mCheckAnswerLike.isChecked())
					{
						mCheckAnswerLike.setChecked(!isChecked);
						bLike=false;
					}
				}
			});

			mTxtAnswerHeader = (TextView)findViewById(R.id.txtAnswerHeader);
			
			View.OnClickListener answer_click=new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					scrollClick(v);
				}
			};
			
			mTxtQuestion.setOnClickListener(answer_click);
			mScrollView.setOnClickListener(answer_click);
			mRelativeLayout.setOnClickListener(answer_click);

			// The question view keeps this listener, which calls scrollClick without a view;
			// scrollClick does not use its argument.
			mTxtQuestion.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					scrollClick(null);
				}
			});
			
			mTxtMin = (TextView)findViewById(R.id.txtTimeMin);
			mTxtSec = (TextView)findViewById(R.id.txtTimeSec);
			
			mRightFrame = (FrameLayout)findViewById(R.id.frameRight);
			mFinalFrame = (LinearLayout)findViewById(R.id.frameFinal);
			mAnswerNotCountLayout = (RelativeLayout)findViewById(R.id.frameFinalLine1);
			
			mRatingTouchPanel = (FrameLayout)findViewById(R.id.ratingTouchPanel);
			// Opens the rating screen when the finger lifts; returning false leaves the touch
			// unconsumed.
			mRatingTouchPanel.setOnTouchListener(new View.OnTouchListener() 
			{
				public boolean onTouch(View v, MotionEvent event) 
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						showRating(null);
					}
					return false;
				}
			});
			
			mTxtAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() 
			{
				public boolean onEditorAction(TextView v, int actionId,KeyEvent event) 
				{
					// The Search or Done action, or an Enter key press, submits the answer; the
					// event is still returned unconsumed.
					if ( 
						actionId == EditorInfo.IME_ACTION_SEARCH || 
						actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					)
						answerDone();
					
					return false;
				}
			});
			
			// Stays disabled until typeOver enables it, so no answer can be given while the
			// question is being typed.
			mTxtAnswer.setEnabled(false);
			 
			try 
			{
				PackageInfo packageInfo =  getPackageManager().getPackageInfo("com.obnevo.chgkd", 0);
				mVersion=packageInfo.versionCode;
				mVersionName=packageInfo.versionName;
			} 
			catch (PackageManager.NameNotFoundException e1) 
			{
				e1.printStackTrace();
			}
			
			// Below API level 11 the shadow on the question text is removed.
			if (				
				android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB //API-level 11
		    )
				mTxtQuestion.setShadowLayer(0, 0, 0, Color.rgb(0, 0, 0));
			
			initTextHandler();
			
			// Holds the array from onRetainNonConfigurationInstance when the screen is recreated
			// for a configuration change; its index layout is defined there.
			Object data=this.getLastNonConfigurationInstance();
			
			// A round whose question had not come yet when the screen was recreated is loaded anew.
			if (data!=null && ((Object[])data)[3]!=null)
			{
				Object d[] = (Object[]) data;

				mHintsUsed=(int)d[0];
				mMeasureStart=(long)d[1];
				mQuestionId=(int)d[2];
				szQuestion=(String)d[3];
				szAnswers=(String[])d[4];
				szAuthor=(String)d[5];
				szComment=(String)d[6];
				mStopTimer=(boolean)d[7];
				_minutes=(int)d[8];
				_seconds=(int)d[9];
				mPoints=(int)d[10];
				bTypeOver=(boolean)d[11];
				mTyperPos=(int)d[12];
				
				mTxtMin.setText(String.format("%02d", _minutes));
				mTxtSec.setText(String.format("%02d", _seconds));
				mTxtWins.setText((String)d[13]);
				mTxtSkip.setText((String)d[14]);
				mTxtLoss.setText((String)d[15]);
				mTxtScore.setText((String)d[16]);
				mTxtAverageTime.setText((String)d[17]);
				mTxtRank.setText((String)d[18]);

				bAnswerDone=(boolean)d[19];

				mTxtAnswer.setText((String)d[20]);
				mCheckAnswerCorrect.setChecked((boolean)d[21]);
				mCheckAnswerLike.setChecked((boolean)d[22]);
				mCheckAnswerDislike.setChecked((boolean)d[23]);
				mQuestionType = (int)d[24];
				// Typing resumes where it stopped: if 40 of 120 characters were shown, the new
				// thread starts at index 40 after its 2-second pause.
				mStartTypePos=mTyperPos;
				readSavedState(!bTypeOver);  //resume typing only if the question was not fully typed yet
				
				// Fully typed but unanswered: the whole question is coloured at once, typeOver
				// restarts the clock from the kept mMeasureStart, and updateHints shows the hint
				// again.
				if (!bAnswerDone && bTypeOver)
				{
					mSpannable.clearSpans();
					mSpannable.setSpan(
							(mQuestionType==7)?_fcs_purple:_fcs_yellow,
							0, 
							szQuestion.length(), 
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					mTxtQuestion.setText(mSpannable);
					typeOver();
					updateHints();
				}
				else if (bAnswerDone)
				{
					// The field is enabled only so answerDone can re-score the restored answer
					// text and rebuild the result; the restored stopped clock keeps it from
					// recomputing points or posting again.
					mTxtAnswer.setEnabled(true);
					answerDone();
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			}
			else //First run - not restoring state
			{
				// Shows the wait pane and fetches a question; the round starts once the reply is
				// parsed.
				requestPreload();
			}
		}
	}

	/**
	 * Scores the typed text with DBUtil.compareAnswer against each non-empty accepted answer and
	 * keeps the best value: 2 asks for a more exact answer, and anything above 0.65 up to 1 counts
	 * as correct.
	 */
	private void answerDone()
	{
		bAnswerDone=true;
		mTxtAuthor.setVisibility(View.GONE);
		mTxtAnswerHeader.setVisibility(View.VISIBLE);
		mTxtQuestion.setVisibility(View.GONE);

		float res;
		float max_val=0;
		// Stops at the first answer scoring above 0.65: with scores 0.4 and then 0.8 the best is
		// 0.8 and the third answer is not compared.
		for (int i=0; i<szAnswers.length; i++)
		{
			if (szAnswers[i]!=null && szAnswers[i].length()>0)
			{
				res=mUtil.compareAnswer(mTxtAnswer.getText().toString(), szAnswers[i],false);
			
				if (res > max_val)
					max_val = res;
					
				if (res>0.65f)
					break;
			}
		}
		
		// Whole seconds since the clock started, truncated: 59.9 s gives 59.
		int secPass = (int)((System.currentTimeMillis()-mMeasureStart)/1000f);
		
		if (max_val==2)//answer has to be refined
		{
			// Nothing else changes here: the clock keeps running and the field stays enabled, so
			// the player can answer again.
			mTxtAnswerHeader.setText(mRes.getString(R.string.refine_answer));
		}
		else
		{
			// The timer is already stopped when a given result is shown again after a rotation:
			// it keeps its points and is not posted twice.
			boolean given=mStopTimer;
			mStopTimer=true;
			mTxtAnswer.setEnabled(false);
			mFinalFrame.setVisibility(View.VISIBLE);
			mSpannable.clearSpans();
			
			if (max_val>0.65f && max_val<=1f)
			{
				mAnswerNotCountLayout.setVisibility(View.GONE);
				
				// Time is capped at mMinRoundTime. Example: 30 s with one hint gives (1000 -
				// 350*30/60)/2 = 412; the best is 1000 at 0 s with no hints, the worst 650/4 = 162
				// at 60 s or more with three hints.
				float msp=(secPass>mMinRoundTime)?mMinRoundTime:secPass;
				if (!given)
					mPoints=(int)((1000-(350*(msp/mMinRoundTime)))/(mHintsUsed+1));

				// Quiz questions (type 7) score a quarter, 412 becoming 103; a restored result
				// already holds the quartered value, so it is not divided again.
				mPoints=(mQuestionType==7 && !given)?mPoints/4:mPoints;
				
				String spoints=""+mPoints;
				String answer_text;
				if (_minutes>0)
					answer_text=String.format(mRes.getString(R.string.your_answer_correct_no_helps), _minutes, _seconds, mPoints);
				else
					answer_text=String.format(mRes.getString(R.string.your_answer_correct_no_helps_no_min), _seconds, mPoints);
				
				mSpannable=new SpannableStringBuilder(answer_text);
				
				// The spans assume the formatted text ends with the points: with 412 the last
				// three characters are white and the rest gray.
				mSpannable.setSpan(new ForegroundColorSpan(mRes.getColor(R.color.gray)),
						0, 
						answer_text.length()-spoints.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				mSpannable.setSpan(new ForegroundColorSpan(mRes.getColor(R.color.white)),
						answer_text.length()-spoints.length(),
						answer_text.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				mTxtAnswerHeader.setText(mSpannable);
				
				// The field now shows the first accepted answer in green instead of what was
				// typed.
				mTxtAnswer.setText(szAnswers[0]);
				mTxtAnswer.setTextColor(mRes.getColor(R.color.dark_green));
				
				// Posts the win with its points and seconds unless ranking is off or the result
				// was already posted.
				if (!mUseNoRank && !given) postUpdate(mPoints, secPass, 1, 0, 0);
			}
			else
			{
				// Kept statically so the next question request can carry it.
				szWrongAnswer=mTxtAnswer.getText().toString().trim();
				String answer_text=String.format(mRes.getString(R.string.your_answer_incorrect),szAnswers[0]);
				
				mSpannable=new SpannableStringBuilder(answer_text);
				
				// Assumes the message ends with the correct answer: its last szAnswers[0].length()
				// characters are green, the rest gray.
				mSpannable.setSpan(new ForegroundColorSpan(mRes.getColor(R.color.gray)),
						0, 
						answer_text.length()-szAnswers[0].length(), 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				mSpannable.setSpan(new ForegroundColorSpan(mRes.getColor(R.color.green)),
						answer_text.length()-szAnswers[0].length(), 
						answer_text.length(), 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				mTxtAnswerHeader.setText(mSpannable);

				mTxtAnswer.setTextColor(mRes.getColor(R.color.red));

				// A wrong answer or a time-out posts a loss with zero points.
				if (!mUseNoRank && !given) postUpdate(0, secPass, 0, 1, 0);
			}
			
			mTxtCommentary.setText(szComment);
		}
	}
	
	/**
	 * Builds the two main-thread handlers the worker threads post to: the typing handler gets a
	 * character count in msg.what, the clock handler gets 0 for a tick and 1 when the clock thread
	 * ends.
	 */
	private void initTextHandler()
	{
		mTextHandler = new Handler()
		{
		    public void handleMessage(Message msg) 
		    {
		    	// Each message repaints the whole question: with what=5 on a 20-character
		    	// question, characters 0 to 4 are coloured and 5 to 19 are transparent.
		    	mSpannable.clearSpans();
				mSpannable.setSpan(
						(mQuestionType==7)?_fcs_purple:_fcs_yellow,
						0, 
						msg.what, 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
		    	if (msg.what<szQuestion.length())
		    		mSpannable.setSpan(_fcs_transparent,msg.what, szQuestion.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	
				mTxtQuestion.setText(mSpannable);
				
				// Only the final message, equal to the length, ends typing and starts the clock.
				if (msg.what==szQuestion.length())
					typeOver();
		    }
		};
		
		hTimer = new Handler()
		{
		    public void handleMessage(Message msg) 
		    {
		    		if (msg.what==0)
		    		{
						// Elapsed time split for display: 125.7 s gives 02 minutes and 05 seconds.
						float passed=(System.currentTimeMillis()-mMeasureStart)/1000f;
						_minutes=(int)(passed/60f);
						_seconds=(int)(passed-_minutes*60);
						mTxtMin.setText(String.format("%02d", _minutes));
						mTxtSec.setText(String.format("%02d", _seconds));
		    		}
		    		else if (msg.what==1)
	    				timeOver();
		    }
		};
	}
	
	private void timeOver()
	{
		// The clock thread also ends when mStopTimer is set by an answer or by onDestroy, so only
		// a real time-out fills in no answer and ends the round.
		if (System.currentTimeMillis()-mMeasureStart >= mRoundTime*1000)
		{
			mTxtAnswer.setText(mRes.getString(R.string.no_answer));
			answerDone();	
		}
	}
	
	private void typeOver()
	{
		// Enables the answer field, shows the author and starts the round clock.
		bTypeOver=true;
		mTxtAnswer.setHint(R.string.enter_text_hint);
		mTxtAnswer.setEnabled(true);
		mTxtAuthor.setText(szAuthor);
		startTimer();
	}
	
	private void startTypeTimer()
	{
		tTypeTimer = new Thread(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					// Two seconds pass before typing starts; message i reveals the first i
					// characters, so the last one appears with the final length message.
					Thread.sleep(2000);
					for (int i=mStartTypePos; i<szQuestion.length(); i++)
					{
						mTyperPos=i;
						mTextHandler.sendEmptyMessage(i);
						Thread.sleep(Settings.TYPE_SPEED);
					}
					mTextHandler.sendEmptyMessage(szQuestion.length());
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		});
		tTypeTimer.start();
	}

	private void startTimer()
	{
		// Fades out the intro sound and starts the clock sound.
		DBUtil.fadeOut(mpStart);
		mpTrata=restartPlayer(mpTrata, R.raw.tra);
		// A restored round keeps its start time, so the clock carries on rather than restarting.
		mMeasureStart=(mMeasureStart<=0)?System.currentTimeMillis():mMeasureStart;
		
		tGameTimer = new Thread(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					while (true)
					{
						// The tick is sent before the stop check, so the display also updates on
						// the last pass; ticks come every 500 ms.
						hTimer.sendEmptyMessage(0);
						
						if (
							mStopTimer ||
							System.currentTimeMillis()-mMeasureStart >= mRoundTime*1000
						)
							break;
						
						Thread.sleep(500);
					}
					// Sent on every exit from the loop; timeOver then checks whether time really
					// ran out.
					hTimer.sendEmptyMessage(1);
				} 
				catch (Exception e) {}
			}
		});
		tGameTimer.start();
	}
	
	/**
	 * Shows the wait pane and fetches a question on a background thread, then hands the reply to
	 * preloadQuestion on the main thread.
	 */
	private void requestPreload()
	{
		final Handler hm = new Handler()
		{
		    public void handleMessage(Message msg) 
		    {
		    		// A screen that was left or recreated meanwhile drops the reply.
		    		if (!isFinishing() && !isChangingConfigurations())
		    			preloadQuestion();
		    }
		};
		
		mLytWaitPane.setVisibility(View.VISIBLE);
		mImgWaitIcon.startAnimation(_rotate);

		Thread t=new Thread(new Runnable() 
		{
			public void run() 
			{
				try 
				{	
					// Reset first so a failed request leaves null, which preloadQuestion reports
					// as a connection failure.
					_question=null;
					
					String types;
					
					// Type 7 questions are requested only when Settings.USE_QUIZ_QUESTION is on.
					if (Settings.USE_QUIZ_QUESTION)
						types="1,2,3,4,7";
					else
						types="1,2,3,4";
					
					// The key carries the device id, the previous question's id, the feedback
					// flags, the last wrong answer and the allowed types.
					String key=DBUtil.getKey(new Object[]{mDeviceId, 
						mQuestionId,
						(bAnswerCorrect)?1:0, 
						(bLike)?1:0,
						(bDislike)?1:0,
						(mPoints>0)?1:0, 
						(szWrongAnswer!=null)?szWrongAnswer.replace(";", ""):"",
						types
					});

					_question=mUtil.postLocation(
						new String[]{"g","k"}, 
						new String[]{"q", key}
					);
					
					// On no reply the first cached question with more than 10 non-blank characters
					// among slots q_cache_0 to MAX_CACHE-1 is used, and its slot is emptied so it
					// is not served again.
					if (_question==null)
					{
						SharedPreferences pref_main = getSharedPreferences("com.obnevo.chgkd", MODE_PRIVATE);
						SharedPreferences.Editor ed = pref_main.edit();
						for (int k=0; k<DBUtil.MAX_CACHE; k++)
						{
							String ex_q=pref_main.getString("q_cache_"+k, "");
							
							if (ex_q!=null && ex_q.trim().length()>10)
							{
								ed.putString("q_cache_"+k, "");
								ed.commit();
								_question=ex_q;
								break;
							}
						}
					}
					
					hm.sendEmptyMessage(0);
				}
				catch (Exception e){e.printStackTrace();}
			}
		});
		t.start();
	}
	
	private boolean preloadQuestion()
	{
		// Parses fields split on '~': 0 id, 1 question, 2 to 4 answers, 5 author, 6 comment, 7 to
		// 12 statistics, and an optional 13 type; with fewer than 13 fields nothing starts and
		// false is returned.
		mLytWaitPane.setVisibility(View.GONE);
		
		if (_question==null)
		{
			CustomDialog c=new CustomDialog(this, mRes.getString(R.string.cant_connect));
			c.show();
			return false;
		}
		
		String[] inf=_question.split("~");
		if (inf.length>=13)
		{
			mQuestionId=Integer.parseInt(inf[0].trim());
			// Line breaks become spaces, so the question shows as one paragraph.
			szQuestion=inf[1].trim().replace('\r', ' ').replace('\n', ' ');
			szAnswers[0]=inf[2].trim();
			szAnswers[1]=inf[3].trim();
			szAnswers[2]=inf[4].trim();
			szAuthor=inf[5].trim();
			szComment=inf[6].trim().replace('\r', ' ').replace('\n', ' ');
			mTxtWins.setText(inf[7]);
			mTxtLoss.setText(inf[8]); 
			mTxtSkip.setText(inf[9]);
			mTxtScore.setText(inf[10]);
			mTxtAverageTime.setText(inf[11]);
			mTxtRank.setText(inf[12]);
			
			// Without the fourteenth field the type keeps its current value, which is 0 on a new
			// screen.
			if (inf.length>=14)
				mQuestionType = Integer.parseInt(inf[13].trim());

			if (!mUseNoRank)
			{
				// A wins field of "--" shows the name dialog instead of starting; the round then
				// starts from nameDialogContinue.
				if ("--".equals(mTxtWins.getText()))
				{
					try
					{
						mDialog=new NameDialog(this);
						mDialog.show();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
					return loadNextQuestion();
			}
			else
				return loadNextQuestion();
		}
		return false;
	}
	
	/**
	 * Starts the round after the name dialog; if its do-not-show option is set, ranking is turned
	 * off through the no_rank preference, so later rounds post nothing and skip the dialog.
	 */
	public void nameDialogContinue()
	{
		if (mDialog.doNotShow())
		{
			mUseNoRank=true;
			SharedPreferences pref_main = getSharedPreferences("com.obnevo.chgkd", MODE_PRIVATE);
			SharedPreferences.Editor ed = pref_main.edit();
			ed.putBoolean("no_rank", true);
			ed.commit();			
		}
		loadNextQuestion();
	}
	
	private boolean loadNextQuestion()
	{
		boolean hasEng=false;
		boolean hasRus=false;
		
		// The language mark shows when any answer contains Latin letters, and reads RU+EN when one
		// also contains a letter from the Cyrillic ranges.
		for (int i=0; i<3; i++)
		{
			if (szAnswers[i].matches(".*[A-Za-z]+.*"))
				hasEng=true;
			if (szAnswers[i].matches(".*[\u0410-\u042f\u0430-\u044f\u0401\u0451]+.*"))
				hasRus=true;
		}
		
		if (hasEng)
		{
			mLanguageLed.setVisibility(View.VISIBLE);
			if (hasRus)
			{
				mLanguageLed.setText("RU+EN");
			}
		}

		// Feedback already sent with this question's request is reset so the next request reports
		// only this round.
		bAnswerCorrect=false;
		bLike=false;
		bDislike=false;
		szWrongAnswer="";
		
		mTxtQuestion.setText("");
		mpStart=restartPlayer(mpStart, R.raw.volchok);
		
		// The spannable and both colour spans are rebuilt for the new question before typing
		// begins.
		mSpannable=new SpannableStringBuilder(szQuestion);
		_fcs_yellow=new ForegroundColorSpan(mRes.getColor(R.color.text_yellow));
		_fcs_purple=new ForegroundColorSpan(mRes.getColor(R.color.text_light_purple));
		
		startTypeTimer();
		return true;
	}
	
	/**
	 * Rebuilds the language mark and the question spannable for a restored round, tolerating null
	 * answers; typing restarts only when asked. Returns false only when there is no answer array.
	 */
	private boolean readSavedState(boolean startTypeTimer)
	{
        boolean hasEng=false;
        boolean hasRus=false;

        if (szAnswers!=null) {
		
	        for (int i=0; i<3; i++)
	        {
	        	if (szAnswers!=null && szAnswers[i]!=null) {
			        if (szAnswers[i].matches(".*[A-Za-z]+.*"))
			            hasEng=true;
			        if (szAnswers[i].matches(".*[\u0410-\u042f\u0430-\u044f\u0401\u0451]+.*"))
			            hasRus=true;
	        	}
	        }
        } else {
            return false;
        }

        if (hasEng)
        {
            mLanguageLed.setVisibility(View.VISIBLE);
            if (hasRus)
            {
                mLanguageLed.setText("RU+EN");
            }
        }

		mTxtQuestion.setText("");
	    mSpannable=new SpannableStringBuilder(szQuestion);
		_fcs_yellow=new ForegroundColorSpan(mRes.getColor(R.color.text_yellow));
		_fcs_purple=new ForegroundColorSpan(mRes.getColor(R.color.text_light_purple));
		
		if (startTypeTimer) startTypeTimer();
        return true;
	}

	public void newGameClick(View v)
	{
		nextLevel();
	}

	private void nextLevel()	
	{
		// A liked question is stored locally through DBUtil.saveQuestion before moving on.
		if (bLike)
		{
			mUtil.saveQuestion(szQuestion, szAnswers[0], szAuthor, szComment);
		}
		mAdModule.hideAd();
		// Restarts this activity with its own intent; the new instance fetches the next question,
		// and the static feedback fields carry this round into that request.
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}
	
	public void exitRound(View v)
	{
		// Closes the screen without posting a skip.
		mAdModule.hideAd();
		finish();
	}
	
	public void showRating(View v)
	{
		Intent myIntent = new Intent(this, RatingScreen.class);
		startActivity(myIntent);
	}
	
	public void skipQuestion(View v)
	{
		// Once the result is shown this acts as the next-question button; before that it posts a
		// skip and moves on.
		if (mStopTimer)
			newGameClick(v);
		else
		{
			if (!mUseNoRank) postUpdate(0, 0, 0, 0, 1);
			nextLevel();
		}
	}
	
	/**
	 * Posts one result on a background thread together with the ad click counters held in
	 * AdModule. If the post fails, the values are added to pending totals in preferences and the
	 * counters reset; if it succeeds, any pending totals go out in a second post.
	 */
	private void postUpdate(final int score, final int time, final int wins, final int lost, final int skip)
	{
		Thread t=new Thread(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					SharedPreferences pref_main = getSharedPreferences("com.obnevo.chgkd", MODE_PRIVATE);
					SharedPreferences.Editor ed = pref_main.edit();
					
					String ret=mUtil.postLocation(
						new String[]{"g","k"}, 
						new String[]{"u", DBUtil.getKey(new Object[]{
							mDeviceId, 
							score, 
							time, 
							wins, 
							lost, 
							skip,
							AdModule.mClicksAdmob,
							AdModule.mClicksLeadbolt,
							AdModule.mClicksMobFox,
							AdModule.mClicksWapStart,
							AdModule.mClicksJetView
						})}
					);
					
					// A null reply counts as a failure: e.g. a failed 412-point win adds 412 to
					// post_score, to be sent after the next successful post.
					if (ret==null)
					{
						ed.putInt("post_score", pref_main.getInt("post_score", 0)+score);
						ed.putInt("post_time", pref_main.getInt("post_time", 0)+time);
						ed.putInt("post_wins", pref_main.getInt("post_wins", 0)+wins);
						ed.putInt("post_lost", pref_main.getInt("post_lost", 0)+lost);
						ed.putInt("post_skip", pref_main.getInt("post_skip", 0)+skip);
						
						ed.putInt("post_clicks_admob", pref_main.getInt("post_clicks_admob", 0) + AdModule.mClicksAdmob);
						ed.putInt("post_clicks_leadbolt", pref_main.getInt("post_clicks_leadbolt", 0) + AdModule.mClicksLeadbolt);
						ed.putInt("post_clicks_mobfox", pref_main.getInt("post_clicks_mobfox", 0) + AdModule.mClicksMobFox);
						ed.putInt("post_clicks_wapstart", pref_main.getInt("post_clicks_wapstart", 0) + AdModule.mClicksWapStart);
						ed.putInt("post_clicks_jet", pref_main.getInt("post_clicks_jet", 0) + AdModule.mClicksJetView);
						
						AdModule.mClicksAdmob=0;
						AdModule.mClicksLeadbolt=0;
						AdModule.mClicksMobFox=0;
						AdModule.mClicksWapStart=0;
						AdModule.mClicksJetView=0;
						
						ed.commit();
					}
					else //Post successful - check for postponed queue
					{
						int _score=pref_main.getInt("post_score", 0);
						int _time=pref_main.getInt("post_time", 0);
						int _wins=pref_main.getInt("post_wins", 0);
						int _lost=pref_main.getInt("post_lost", 0);
						int _skip=pref_main.getInt("post_skip", 0);
						int _clicks_admob=pref_main.getInt("post_clicks_admob", 0);
						int _clicks_lead=pref_main.getInt("post_clicks_leadbolt", 0);
						int _clicks_mobfox=pref_main.getInt("post_clicks_mobfox", 0);
						int _clicks_wapstart=pref_main.getInt("post_clicks_wapstart", 0);
						int _clicks_jetview=pref_main.getInt("post_clicks_jet", 0);
						
						AdModule.mClicksAdmob=0;
						AdModule.mClicksLeadbolt=0;
						AdModule.mClicksMobFox=0;
						AdModule.mClicksWapStart=0;
						AdModule.mClicksJetView=0;

						// The pending totals are zeroed only if the second post succeeds, since
						// the zeroes are committed only then.
						if (
							_score+
							_time+
							_wins+
							_lost+
							_skip+
							_clicks_admob+
							_clicks_lead+
							_clicks_mobfox+
							_clicks_wapstart+
							_clicks_jetview>0
						)
						{
							ed.putInt("post_score", 0);
							ed.putInt("post_time", 0);
							ed.putInt("post_wins", 0);
							ed.putInt("post_lost", 0);
							ed.putInt("post_skip", 0);
							ed.putInt("post_clicks_admob", 0);
							ed.putInt("post_clicks_leadbolt", 0);
							ed.putInt("post_clicks_mobfox", 0);
							ed.putInt("post_clicks_wapstart", 0);
							ed.putInt("post_clicks_jet", 0);
		
							ret=mUtil.postLocation(
								new String[]{"g","k"}, 
								new String[]{"u", DBUtil.getKey(new Object[]{
									mDeviceId, 
									_score, 
									_time, 
									_wins, 
									_lost, 
									_skip,
									_clicks_admob,
									_clicks_lead,
									_clicks_mobfox,
									_clicks_wapstart,
									_clicks_jetview
								})}
							);
							
							if (ret!=null)
								ed.commit();
						}
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});
		t.start();
	}
	
	public void scrollClick(View v)
	{
		// While the field is enabled, a tap on the question area focuses it and feeds it a
		// synthesised down and up at its top-left corner, so it reacts as to a real touch.
		if (mTxtAnswer.isEnabled())
		{
			mTxtAnswer.requestFocus();
	
			mTxtAnswer.dispatchTouchEvent(
				MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,0,0,0));
			
			mTxtAnswer.dispatchTouchEvent(
				MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,0,0,0));
		}
	}
	
	public void helpClick(View v)
	{
		// At most three hints per round; further clicks do nothing.
		if (mHintsUsed<3)
		{
			mHintsUsed++;
			updateHints();
		}
	}
	
	/**
	 * Builds a stronger hint from the first answer at each level. For "Moby Dick": level 1 gives
	 * "---- ----" and clears the typed text, level 2 keeps word starts as "M--- D---", level 3
	 * keeps starts and ends as "M--y D--k".
	 */
	private void updateHints()
	{
		if (mHintsUsed!=0 && szAnswers!=null && szAnswers[0]!=null)
		{
			if (mTxtHintsUsed.getVisibility()!=View.VISIBLE)
				mTxtHintsUsed.setVisibility(View.VISIBLE);
			
			mTxtHintsUsed.setText(String.format(mRes.getString(R.string.helps_used), mHintsUsed));
		
			String hint;
			switch (mHintsUsed)
			{
				case 1:
					mTxtAnswer.setHint(szAnswers[0].replaceAll("[A-Za-z0-9\u0410-\u042f\u0430-\u044f\u0401\u0451]","-"));
					mTxtAnswer.setText("");
					break;
					
				case 2:
					hint=szAnswers[0].replaceAll("\\B[A-Za-z0-9\u0410-\u042f\u0430-\u044f\u0401\u0451]","-");
					mTxtAnswer.setHint(hint.trim());
					break;
					
				case 3:
					hint=szAnswers[0].replaceAll("\\B[A-Za-z0-9\u0410-\u042f\u0430-\u044f\u0401\u0451]\\B","-");
					mTxtAnswer.setHint(hint.trim());
					break;
			}
		}
	}

	@Override
	public void onPause()
	{
		// Stops and releases both sound players when the screen leaves the foreground.
		stopMusic();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// The typing and the clock of a screen that is gone stop, so neither runs on to a time-out.
		mStopTimer=true;
		if (tTypeTimer!=null)
			tTypeTimer.interrupt();
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		// Stops typing so the old thread posts nothing more; the new screen resumes from the saved
		// mTyperPos.
		if (tTypeTimer!=null && tTypeTimer.isAlive())
			tTypeTimer.interrupt();
		
		// The order here is the index layout onCreate reads back; a field added here needs the
		// same index there.
		final Object data[] = new Object[]
		{
			mHintsUsed,	//0	
			mMeasureStart,	//1	
			mQuestionId,	//2	
			szQuestion,		//3	
			szAnswers,		//4	
			szAuthor,	 	//5
			szComment,		//6
			mStopTimer,		//7
			_minutes,		//8
			_seconds,		//9
			mPoints,		//10
			bTypeOver,		//11
			mTyperPos,		//12
			
			mTxtWins.getText(), 	//13
			mTxtSkip.getText(),		//14
			mTxtLoss.getText(),		//15
			mTxtScore.getText(),	//16
			mTxtAverageTime.getText(),	//17
			mTxtRank.getText(),			//18
			
			bAnswerDone,	//19
			
			mTxtAnswer.getText().toString(),	//20
			mCheckAnswerCorrect.isChecked(),	//21
			mCheckAnswerLike.isChecked(),		//22
			mCheckAnswerDislike.isChecked(),	//23
			mQuestionType,	//24
		};  
		return data;
	}

	private void stopMusic() 
	{
		try
		{
			DBUtil.stopFade();
			
			if (mpStart != null)
			{
				if(mpStart != null)
				{
					try	
					{ 
						if (mpStart!=null && mpStart.isPlaying())
							mpStart.stop();
				
					} catch (IllegalStateException e) {}
					mpStart.release();
				}
			}
			
			if (mpTrata != null)
			{
				if(mpTrata != null)
				{
					try	
					{ 
						if (mpTrata!=null && mpTrata.isPlaying())
							mpTrata.stop();
				
					} catch (IllegalStateException e) {}
					mpTrata.release();
				}
			}
		} catch (IllegalStateException e) {}
	}

	/**
	 * Creates and starts a new player for the raw resource, or returns null when sound is off;
	 * callers store the result back into the same static field.
	 */
	private MediaPlayer restartPlayer(MediaPlayer mp, int res)
	{
		if (!Settings.USE_SOUND)
			return null;
		
		try
		{
			mp = MediaPlayer.create(getApplicationContext(), res);
			mp.setOnErrorListener
			(
				new MediaPlayer.OnErrorListener() 
				{
					public boolean onError(MediaPlayer mp, int what, int extra) 
					{
						System.out.println();
						return false;
					}
				}
			);
	
			mp.start();
		}
		catch(IllegalStateException e){}
		return mp;
	}
	
	/**
	 * Returns the random device id created on first launch and stored in preferences.
	 */
	public String DeviceID()
	{
		return mDeviceId;
	}
	
	public DBUtil Utils()
	{
		return mUtil;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// True while an ad from AdModule.myController is loaded, clicked and not destroyed.
		boolean leadOnScreen=(AdModule.myController != null && AdModule.myController.getAdLoaded() && mAdModule.mClicked && !AdModule.myController.getAdDestroyed());
		
		if (leadOnScreen && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			// Back is taken over while such an ad is up: the key down is swallowed, the key up
			// hides the ad and, when AdModule.adOnScreen is set, clears it and stops Back from
			// reaching the screen.
			if (event.getAction()!=KeyEvent.ACTION_UP)
				return true;
			
			mAdModule.hideAd();
			
			if (AdModule.adOnScreen)
			{
				AdModule.adOnScreen=false;
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}
}
