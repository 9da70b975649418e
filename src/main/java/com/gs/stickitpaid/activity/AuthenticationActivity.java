/*
 * Gates access: the activity finishes with RESULT_OK once the user proves identity, and otherwise
 * ends cancelled. On API 28 and later it shows a system BiometricPrompt unless the "use_pin"
 * preference is set; in every other case it shows a four-digit keypad. On API 23 to 27 it can also
 * listen on the fingerprint sensor beside the keypad, using a keystore AES key and cipher. Keypad
 * taps build mEnteredPin, which is compared with the "pin" preference after a short delay. The
 * prompt's negative button and the keypad's biometric link flip "use_pin", so the chosen method is
 * remembered, and "forgot PIN" sends the stored email and PIN to a server via Volley.
 */
package com.gs.stickitpaid.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Vibrator;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.gs.stickitpaid.BiometricUtils;
import com.gs.stickitpaid.R;
import com.gs.stickitpaid.SingletonRequestQueue;
import com.gs.stickitpaid.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class AuthenticationActivity extends BaseActivity {

	/**
	 * Content root: showKeypad adds the keypad to it, and displayBiometricPrompt clears it before
	 * showing the prompt.
	 */
	RelativeLayout mRoot;
	SharedPreferences mPrefs;
	/**
	 * Digits typed so far; onClick keeps it between 0 and 4 characters.
	 */
	String mEnteredPin = "";
	private Cipher cipher;

	View mFPIndicator;

	private KeyStore keyStore;
	FingerprintManager fingerprintManager;
	private KeyguardManager keyguardManager;
	private FingerprintManager.CryptoObject cryptoObject;
	private CancellationSignal cancellationSignal;
	private KeyGenerator keyGenerator;
	/**
	 * Alias of the AES key that generateKey creates in the Android keystore and cipherInit reads
	 * back.
	 */
	private static final String KEY_NAME = "example_key";
	ProgressDialog mProgressDlg;
	/**
	 * Format string: the first %s receives the URL-encoded email and the second the URL-encoded
	 * PIN.
	 */
	private String SERVER_URL = "https://pinreset.example/webserver/sticky_pin_reset.php?command=forgotPassword&email=%s&key=%s";
	/**
	 * Result of isFingerServicesAvailable cached in init; it decides whether biometric options are
	 * offered.
	 */
	boolean mFingerprintAvailable = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRoot = new RelativeLayout(this);
		setContentView(mRoot);
		init();
	}

	void init() {

		mPrefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);

		mFingerprintAvailable = isFingerServicesAvailable();
		// A stored true for "use_pin" means the user picked the PIN, so the keypad is shown.
		// Otherwise API 28+ tries the prompt, which itself falls back to the keypad when no
		// fingerprint is ready.
		if(!mPrefs.getBoolean("use_pin", false)  ) {
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) showKeypad();
			else displayBiometricPrompt();
		} else
			showKeypad();

	}

	void showKeypad() {

		// R.id.message exists only inside the inflated keypad, so finding it means the keypad is
		// already on screen and a second copy is not added.
		TextView existingMessage = (TextView)findViewById(R.id.message);
		if(existingMessage!=null) return;
		RelativeLayout keypad = (RelativeLayout)getLayoutInflater().inflate(R.layout.key_pad, null);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mRoot.addView(keypad);
		keypad.setLayoutParams(lp);
		// Swallow clicks on the keypad itself so they don't reach the root
		keypad.findViewById(R.id.keypad_content).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		// A tap on the area outside the keypad content finishes without setResult, so the caller
		// gets the default RESULT_CANCELED.
		keypad.findViewById(R.id.keypad_root).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		TextView msg = (TextView)findViewById(R.id.message);
		// The message line has three uses: a link back to the biometric prompt on API 28+, a
		// "place finger" hint while the sensor listens on API 23 to 27, or blank text.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				&& mFingerprintAvailable) {
			msg.setText(Html.fromHtml("<u>" + getString(R.string.use_biometric) + "</u>"));
			msg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Clearing the PIN choice makes later launches open the prompt directly.
					mPrefs.edit().putBoolean("use_pin", false).commit();

					displayBiometricPrompt();
				}
			});

		} else
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
			&& mFingerprintAvailable) {
		if(BiometricUtils.isHardwareSupported(this)
				&& BiometricUtils.isFingerprintAvailable(this)) {
			msg.setText(R.string.place_finger);
			{

				// startFingerprintSensor hides this view when the sensor cannot be started.
				mFPIndicator = msg;




				startFingerprintSensor();
			}
		}

	} else { msg.setText(""); }
		final TextView forgotPin = (TextView)findViewById(R.id.forgot_pin);
		forgotPin.setVisibility(View.VISIBLE);
		forgotPin.setText(Html.fromHtml("<u>" + getString(R.string.forgot_pin) + "</u>"));
		// Shows a dialog naming the stored email first; the request is sent only when the user
		// taps continue.
		forgotPin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String msg = String.format(getString(R.string.sending_pin),
						mPrefs.getString("email", "") );
				showError(msg, getString(R.string.continue_option), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendEmail(mPrefs.getString("email", ""), mPrefs.getString("pin", ""));
					}
				});

			}
		});
	}

	@RequiresApi(api = Build.VERSION_CODES.P)
	private void displayBiometricPrompt() {

		// Guard for when no fingerprint is ready or the release is too old: falls back to the
		// keypad.
		if(!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		|| !mFingerprintAvailable) {
			showKeypad();
			return;
		}

		// Removing the keypad also removes R.id.message, so a later showKeypad from the negative
		// button inflates a fresh keypad instead of returning early.
		mRoot.removeAllViews();

		BiometricPrompt mBiometricPrompt;
		mBiometricPrompt = new BiometricPrompt.Builder(this)
				.setTitle(getString(R.string.app_name))
                .setSubtitle(getString(R.string.unlock_subtitle))
                .setDescription(getString(R.string.unlock_desc))
                .setNegativeButton(getString(R.string.use_pin), this.getMainExecutor(),
                		new DialogInterface.OnClickListener() {
		 
		        @Override
		        public void onClick(DialogInterface dialogInterface, int i) {
					// Remembers the PIN choice so init goes straight to the keypad next time.
					mPrefs.edit().putBoolean("use_pin", true).commit();
					showKeypad();
		        }
        		})
				
                .build();
		
		// Authenticate and set the callback methods
        mBiometricPrompt.authenticate(getCancellationSignal(), this.getMainExecutor(), getAuthenticationCallback());
	}

	/**
	 * Once four digits are in, every tap, back included, is ignored until delayedCheck clears or
	 * accepts the PIN. Example: "12" then seven gives "127", and back returns it to "12". Back on
	 * an empty PIN changes nothing.
	 */
	public void onClick(View v) {
		int size = mEnteredPin.length();
		if(size == 4) return;
		switch (v.getId()) {
		case R.id.one:
			mEnteredPin += "1";
			break;
		case R.id.two:
			mEnteredPin += "2";
			break;
		case R.id.three:
			mEnteredPin += "3";
			break;
		case R.id.four:
			mEnteredPin += "4";
			break;
		case R.id.five:
			mEnteredPin += "5";
			break;
		case R.id.six:
			mEnteredPin += "6";
			break;
		case R.id.seven:
			mEnteredPin += "7";
			break;
		case R.id.eight:
			mEnteredPin += "8";
			break;
		case R.id.nine:
			mEnteredPin += "9";
			break;
		case R.id.zero:
			mEnteredPin += "0";
			break;

		case R.id.back:
			if(size > 0) mEnteredPin = mEnteredPin.substring(0, size-1);
		}

		size = mEnteredPin.length();

		setPinIndicator(mEnteredPin);

		// Reaching exactly four digits starts the check; the indicator is redrawn first so the
		// fourth dot is visible.
		if(size == 4) delayedCheck();


	}

	/**
	 * Waits 250 ms on a Timer thread so the full indicator shows, then hops to the UI thread,
	 * since view changes and finish must run there. The timer cancels itself so its thread ends
	 * after the single run.
	 */
	void delayedCheck() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				timer.cancel();
				runOnUiThread(new TimerTask() {

					@Override
					public void run() {
						// A match returns RESULT_OK. A mismatch clears the PIN, vibrates for half
						// a second, empties the dots and shows a toast, ready for a new try.
						if (isValidPin(mEnteredPin)) {							
							setResult(RESULT_OK);
							finish();							
						} else {
							mEnteredPin = "";
							Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							// Vibrate for 500 milliseconds
							v.vibrate(500);
							setPinIndicator(mEnteredPin);
							Toast.makeText(AuthenticationActivity.this, getString(R.string.invalid_pin), Toast.LENGTH_SHORT ).show();
						}
					}
				});
			}
		}, 250);
	}

	/**
	 * Resets all four dots to outlines, then fills the first pin.length() of them. This relies on
	 * onClick keeping the length at most 4, since a longer string would run past the array.
	 */
	void setPinIndicator(String pin) {
		ImageView img1, img2, img3, img4;
		img1 = (ImageView)findViewById(R.id.pin1);
		img2 = (ImageView)findViewById(R.id.pin2);
		img3 = (ImageView)findViewById(R.id.pin3);
		img4 = (ImageView)findViewById(R.id.pin4);
		ImageView[] images = new ImageView[]{img1, img2, img3, img4};

		for(int i = 0; i< 4; i++) images[i].setBackgroundResource(R.drawable.pin_outline);

		int size = pin.length();

		for(int i = 0; i< size; i++) images[i].setBackgroundResource(R.drawable.pin_enter_indicator);
	}

	boolean isValidPin( String pin) {
		// TextUtils.equals accepts null. With no stored "pin", the default null never equals the
		// typed text, so every attempt fails.
		return TextUtils.equals(pin, mPrefs.getString("pin", null));
	} 

	/**
	 * A new signal is built for each prompt; cancelling it only writes a log line.
	 */
	private CancellationSignal getCancellationSignal() {
        CancellationSignal signal = new CancellationSignal();
        signal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
            	Utils.Log("Canceled");
            }
        });
        return signal;
    }
	
    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {
        return new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Called when an unrecoverable error has been encountered and the operation is
                // complete. No further callbacks will be made on this object.
            	Utils.Log("onAuthenticationError");
            	// An unrecoverable prompt error ends the activity, and the caller sees
            	// RESULT_CANCELED.
            	setResult(RESULT_CANCELED);
				finish();
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                // Called when a recoverable error has been encountered during authentication. The
                // help string is provided to give the user guidance for what went wrong
            	Utils.Log("onAuthenticationHelp");
                super.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				// A biometric was recognized and verified
				Utils.Log("onAuthenticationSucceeded");
				// A recognised biometric unlocks just as a correct PIN does.
				setResult(RESULT_OK);
				finish();
				super.onAuthenticationSucceeded(result);
			}

            // A valid but unrecognised biometric leaves the prompt open for another try.
            @Override
            public void onAuthenticationFailed() {
                // Called when a biometric is valid but not recognized
                super.onAuthenticationFailed();
            }
        };

	}

	/**
	 * Runs availability, key generation and cipher setup in that order, and starts sensor
	 * authentication only if each step succeeds, hiding the hint otherwise. cipherInit either
	 * returns true or throws.
	 */
	private void startFingerprintSensor() {
		if(!isFingerServicesAvailable()) {
			mFPIndicator.setVisibility(View.GONE);
			return;
		}
		boolean done = generateKey();

		if (done) {

			boolean initialized = cipherInit();
			if (initialized) {

				mFPIndicator.setVisibility(View.VISIBLE);
				this.startAuth(fingerprintManager, cryptoObject);
			} else mFPIndicator.setVisibility(View.GONE);

		} else mFPIndicator.setVisibility(View.GONE);

	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean isFingerServicesAvailable() {
		// True only on API 23+ with USE_FINGERPRINT granted, fingerprint hardware present and at
		// least one enrolled finger. As a side effect it stores the FingerprintManager that
		// startAuth later uses.
		boolean result = false;
		if(this.hasUserenabledFingerprint() 
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ContextCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {



			fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

			if (fingerprintManager != null
					&& fingerprintManager.isHardwareDetected()
					&& fingerprintManager.hasEnrolledFingerprints()) {

				result = true;

			} else
				
				result = false;
		}

		return result;
	}

	boolean hasUserenabledFingerprint() {
		// Always true, so only the other checks in isFingerServicesAvailable decide.
		return true;

	}

	@SuppressLint("NewApi")
	protected boolean generateKey() {
		// Creates an AES key under KEY_NAME for CBC with PKCS7 padding, usable only after user
		// authentication. Each call generates the key again under the same alias. A caught failure
		// sets the result to false, but the later steps still run.
		boolean result = true;
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");

		} catch (Exception e) {
			e.printStackTrace();
			result = false;   
		}

		try {

			keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			result = false;   
		}



		try {

			keyStore.load(null);

			keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
			
					.setUserAuthenticationRequired(true)
		
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
				
					.build());
			
			keyGenerator.generateKey();
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException
				| IOException exp) {
			result = false;   
		}
		return result;
	}


	/**
	 * Gets an AES/CBC/PKCS7Padding cipher and initialises it for encryption with the keystore key;
	 * any failure becomes a RuntimeException rather than a false result.
	 */
	public boolean cipherInit() {
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		} catch (NoSuchAlgorithmException |
				NoSuchPaddingException e) {
			throw new RuntimeException("Failed to get Cipher", e);
		} 

		try {
			keyStore.load(null);
			SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME,
					null);
			cipher.init(Cipher.ENCRYPT_MODE, key);

			return true;
		} catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
				| NoSuchAlgorithmException | InvalidKeyException e) {
			throw new RuntimeException("Failed to init Cipher", e);
		}
	}



	@Override
	protected void onDestroy() {
		// Stops fingerprint listening started by startAuth, so the sensor is released when the
		// activity is destroyed.
		if (cancellationSignal != null) cancellationSignal.cancel();
		super.onDestroy();
	}

	public void startAuth(FingerprintManager manager,
			FingerprintManager.CryptoObject cryptoObject) {

		// Stored before the permission check so onDestroy has a signal to cancel once listening
		// has begun.
		cancellationSignal = new CancellationSignal();
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		// A null handler delivers callbacks on the main looper, so FingerprintHandler can call
		// finish directly.
		manager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintHandler(this), null);
	}

	/**
	 * Fingerprint callbacks for the API 23 to 27 keypad path. Errors and failed matches are
	 * ignored, leaving the keypad usable, and help text is shown as a toast.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

		private Context appContext;

		public FingerprintHandler(Context context) {
			appContext = context;
		}

		@Override
		public void onAuthenticationError(int errMsgId, CharSequence errString) {
		}

		@Override
		public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {            
			Toast.makeText(
					appContext,
					"Authentication help:\n" + helpString,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onAuthenticationFailed() {
		}

		@Override
		public void onAuthenticationSucceeded(
				FingerprintManager.AuthenticationResult result) {

			// A fingerprint match unlocks just as a correct PIN does.
			setResult(RESULT_OK);
			finish();


		}
	}

	private void sendEmail(String email, String pin) {
		// Shows a progress dialog, then sends a GET with the URL-encoded email and PIN through the
		// shared Volley queue. A response containing "SUCCESS" shows pin_sent; any other body or a
		// network error shows pin_send_problem. Both paths dismiss the dialog.
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setMessage(getString(R.string.please_wait));
		mProgressDlg.show();
		String url = String.format(SERVER_URL, URLEncoder.encode(email), URLEncoder.encode(pin));

		SingletonRequestQueue queue = SingletonRequestQueue.getInstance(getApplication());

		StringRequest myReq = new StringRequest(Request.Method.GET,
				url,
				new Response.Listener<String>() {
			public void onResponse(String res) {

				if(mProgressDlg!= null ) mProgressDlg.dismiss();
				Utils.Log("res : " + res);
				if((!TextUtils.isEmpty(res) && res.contains("SUCCESS"))) {

					showError(getString(R.string.pin_sent), null);
				} else showError(getString(R.string.pin_send_problem), null);

			}
		},
		new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Utils.Log("volley error : " + error.getMessage() );
				if(mProgressDlg!= null ) mProgressDlg.dismiss();

				showError(getString(R.string.pin_send_problem), null);
			}
		}

				) {

			@Override
			protected Map<String,String> getParams() throws AuthFailureError {
				Map<String,String> params = new HashMap<String, String>();
				params.put("Content-Type","application/json");

				return params;
			}

		};

		// Waits up to 180 seconds with no retries; with zero retries the 1.0 backoff multiplier
		// never applies.
		myReq.setRetryPolicy(new DefaultRetryPolicy(180000,    
				0, 1.0f));
		queue.addToRequestQueue(myReq);
	}

}
