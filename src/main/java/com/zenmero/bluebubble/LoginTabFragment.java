/*
 * Builds the sign-in screen: a tab host holding registration and sign-in child fragments, plus a
 * Facebook button, and rewires the activity's shared center button to submit whichever tab is
 * showing. Email registration posts the form to the web service and, on success, stores a
 * pre-verified user and moves to the verify screen. Email sign-in goes through loginCallback,
 * which authorizes the returned user on the activity's session and then opens the home screen or
 * asks for location permission. Facebook login opens an SDK session, checks read permissions,
 * fetches the profile and registers it through FacebookRegisterCallback, which then signs in
 * through the same loginCallback. The user field carries the submitted user from request to
 * callback, and the SDK helper is fed each lifecycle event.
 */
package com.zenmero.bluebubble;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.zenmero.bluebubble.models.User;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a MainActivity, since onViewCreated casts getActivity() to it and later steps
 * call its action bar, drawer, session and fragment accessors.
 */
public class LoginTabFragment extends Fragment
{
	/**
	 * Used as the fragment tag when onRequestPermissionsResult puts this screen back after a
	 * denied location request.
	 */
	public static final String tag = "LoginTabFragment";
	private FragmentTabHost mTabHost;
	private Button bFacebook;
	
	private MainActivity activity;
	/**
	 * The user behind the pending request: set from the registration form or the Facebook profile
	 * so registerCallback can copy its fields and loginCallback can restore its password, and
	 * nulled for email sign-in so loginCallback reads the password from the sign-in tab instead.
	 */
	private User user;
	private User updateUser;
	/**
	 * Facebook SDK session opened by the button; stays null for email-only sign-in and is handed
	 * to activity.logoutFB when a login ends.
	 */
	private Session fbSession;
	/**
	 * The app's own session model, distinct from the SDK Session; created in onViewCreated and
	 * filled with the pre-verified user after a successful registration.
	 */
	private com.zenmero.bluebubble.models.Session VerifySession;
	/**
	 * Created in onCreate with facebookCallback; the lifecycle overrides forward to it.
	 */
	private UiLifecycleHelper uiHelper;
	private GraphUser fbGraphUser;
	/**
	 * Read permissions asked at login; onSessionStateChange re-requests them whenever the granted
	 * list lacks any of them.
	 */
	private List<String> permissions = Arrays.asList("public_profile","email");
	
	/**
	 * Request code matched in onRequestPermissionsResult to recognise the location request.
	 */
	private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View rootView = inflater.inflate(R.layout.tab_fragment_login, container, false);
		
		mTabHost = (FragmentTabHost)rootView.findViewById(android.R.id.tabhost);
		bFacebook = (Button)rootView.findViewById(R.id.bFacebook);
		
		View vTabLeft = LayoutInflater.from(getActivity()).inflate(R.layout.tab_left, null, false);
		View vTabRight = LayoutInflater.from(getActivity()).inflate(R.layout.tab_right, null, false);
		
		((TextView)vTabLeft.findViewById(R.id.tv_left_label)).setText("Register");
		((TextView)vTabRight.findViewById(R.id.tv_right_label)).setText("Login");
		
		// setup must run before addTab; using the child fragment manager makes the tab fragments
		// nested, which is why the click handlers and callbacks look them up through
		// getChildFragmentManager().
		mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
		
		// Each tab spec tag doubles as its fragment tag, so
		// findFragmentByTag("RegistrationFragment") and the tabId comparisons in the change
		// listener depend on these exact strings.
		mTabHost.addTab(mTabHost.newTabSpec("RegistrationFragment").setIndicator(vTabLeft), RegistrationFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("SignInFragment").setIndicator(vTabRight), SignInFragment.class, null);
		
		mTabHost.getTabWidget().setDividerDrawable(null);
	
		
		return rootView;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Every SDK session state change is routed through facebookCallback to
		// onSessionStateChange.
		uiHelper = new UiLifecycleHelper(getActivity(), facebookCallback);
		uiHelper.onCreate(savedInstanceState);
	}
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Only once the button has created a session is the SDK's active session re-read and
		// re-registered.
		if (fbSession != null)
		{
			fbSession = Session.getActiveSession();
			Session.setActiveSession(fbSession);
		}
		
		// activity is assigned in onViewCreated, which runs before onStart; the action bar stays
		// hidden and the drawer locked until loginCallback shows the bar after authorizing.
		activity.getSupportActionBar().hide();
		activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		activity = (MainActivity)getActivity();
		activity.setBookNow();
		VerifySession = new com.zenmero.bluebubble.models.Session(getActivity());
		
		
		// Each tab switch replaces the activity's center button label and click handler, so the
		// shared button always submits the visible tab.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() 
		{
			@Override
			public void onTabChanged(String tabId) 
			{
				if (tabId.equals("RegistrationFragment"))
				{
					activity.getCenterButtonText().setText("SIGN UP");
					
					activity.getCenterButton().setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							// Nothing is sent unless the tab's own checkInputs passes.
							RegistrationFragment regFrag = (RegistrationFragment)getChildFragmentManager().findFragmentByTag("RegistrationFragment");
							if (regFrag.checkInputs())
							{
								Utils.hideKeyboard(activity);
								
								// Kept in the field because registerCallback builds the verify
								// user from it.
								user = regFrag.getUserInfo();
								
								API.RegisterUser(getActivity(), user, registerCallback);
							}
						}
					});
				}
				else if (tabId.equals("SignInFragment"))
				{
					activity.getCenterButtonText().setText("LOGIN");
					
					activity.getCenterButton().setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							SignInFragment signFrag = (SignInFragment) getChildFragmentManager().findFragmentByTag("SignInFragment");
							
							if (signFrag.checkInputs())
							{
								Utils.hideKeyboard(activity);
								
								String email = signFrag.getInputtedEmail();
								String password = signFrag.getInputtedPassword();
								
								// Cleared so loginCallback takes the password from the sign-in
								// tab, not from a leftover registration or Facebook user.
								user = null;
								API.SignInUser(getActivity(), email, "", password, loginCallback);
							}
						}
					});
				}
				
			}
		});
			
		// Called by hand because the first tab became current during addTab, before this listener
		// existed; this wires the center button for registration on first show.
		mTabHost.onTabChanged("RegistrationFragment");
		
		bFacebook.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Three cases: with no session yet, open a new active session with login UI
				// allowed; with one created but neither opened nor closed, reopen it for read with
				// SSO suppressed and the same permissions; with an opened or closed one, replace
				// it by a fresh active session.
				if (fbSession == null) 
				{
					fbSession = Session.openActiveSession(getActivity(), LoginTabFragment.this, true, facebookCallback);
				}
				
				else if ((!fbSession.isOpened()) && (!fbSession.isClosed()))
				{
					// Made active first so Session.getActiveSession() in onActivityResult finds
					// this session when the login screen returns.
					Session.setActiveSession(fbSession);
					
					fbSession.openForRead(new Session.OpenRequest(getActivity())
					.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO)
					.setPermissions(permissions)
					.setCallback(facebookCallback));
				}
				else
				{
					fbSession = Session.openActiveSession(getActivity(), LoginTabFragment.this, true, facebookCallback);
				}
			}
		});
	}
	
	/**
	 * Acts only on opened sessions; state and exception are ignored. If any wanted permission is
	 * missing it requests them with facebookCallback, so a grant returns here, otherwise it
	 * fetches the profile asynchronously.
	 */
	public void onSessionStateChange(final Session session, SessionState state, Exception exception)
	{
		if ((session != null) && (session.isOpened()))
		{
			List<String> grantedPermissions = session.getPermissions();
			if (!isSubsetOf(permissions, grantedPermissions))
			{
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, permissions);
				newPermissionsRequest.setCallback(facebookCallback);
				session.requestNewReadPermissions(newPermissionsRequest);
			}
			else
			{
				Request.newMeRequest(session, new Request.GraphUserCallback()
				{
					@Override
					public void onCompleted(GraphUser user, Response response) 
					{
						if (user != null)
						{
							fbGraphUser = user;
							
							// Builds the app user from the profile with the Facebook id as both
							// password and Facebook ID. Email falls back to empty on any
							// exception, phone only on a JSONException.
							User wislUser = new User();
							wislUser.setId("");
							wislUser.setFirstName(user.getFirstName());
							wislUser.setLastName(user.getLastName());
							wislUser.setDeviceId(Utils.getDeviceID(getActivity()));
							wislUser.setLoyaltySW(false);
							wislUser.setAccountType(1);
							wislUser.setPassword(user.getId());
							wislUser.setFacebookID(user.getId());
							try 
							{
								wislUser.setEmail(user.getInnerJSONObject().getString("email"));
							}
							catch (Exception e) 
							{
								wislUser.setEmail("");
							}
							
							
							try 
							{
								wislUser.setPhone(user.getInnerJSONObject().getString("phone"));
							} 
							catch (JSONException e) 
							{
								wislUser.setPhone("");
							}
							
							// Stored in the outer field (the callback parameter shadows it) so
							// loginCallback later takes the password, the Facebook id, from it.
							LoginTabFragment.this.user = wislUser;
							
							API.RegisterUser(getActivity(), wislUser, new FacebookRegisterCallback(wislUser));
						}
					}
				}).executeAsync();
			}
		}
	}
	
	/**
	 * Returns true for an empty subset; e.g. subset ["public_profile","email"] against granted
	 * ["public_profile"] returns false on reaching "email".
	 */
	protected boolean isSubsetOf(Collection<String> subset, Collection<String> superset) 
	{
		for (String string : subset) 
		{
			if (!superset.contains(string))
			{
				return false;
			}
		}
		return true;
	}
	
	
	private Session.StatusCallback facebookCallback = new Session.StatusCallback()
	{
	    @Override
	    public void call(Session session, SessionState state, Exception exception)
	    {
	    	onSessionStateChange(session, state, exception);
	    }
	};
	
	
	
	/**
	 * Shows the rationale dialog first when the platform says one is due, requesting only from its
	 * OK button and only on M or later; otherwise requests straight away. Manifest here is the
	 * package's own class, whose ACCESS_FINE_LOCATION is the platform constant.
	 */
	public void requestLocationPermission()
	{
		// Should we show an explanation?
		if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) 
		{
		    // Show an explanation to the user *asynchronously* -- don't block
		    // this thread waiting for the user's response! After the user
		    // sees the explanation, try again to request the permission.
			Utils.showMessageOKCancel(getActivity(), "Please allow access to Location so we can accurately determine your pick up and drop off addresses", new DialogInterface.OnClickListener() 
			{   
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
					{
				        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FINE_LOCATION);
				        
				    }
				}
			});
		    
		}
		else
		{
			// No explanation needed, we can request the permission. 

		    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FINE_LOCATION);
		    
		    // MY_PERMISSIONS_REQUEST_FINE_LOCATION is an 
		    // app-defined int constant. The callback method gets the 
		    // result of the request.
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
	    // Only the location request code is handled. Granted goes to the home screen; denied or
	    // cancelled (empty arrays) returns to a login screen, reusing the activity's instance or
	    // creating one.
	    switch (requestCode) 
	    {
	        case MY_PERMISSIONS_REQUEST_FINE_LOCATION: 
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	                // permission was granted, yay! Do the
	                // location-related task you need to do.
	            	
	            	if (activity.getHomeFragment() == null)
	            		activity.setHomeFragment(new HomeFragment());
	            	
	            	MainActivity.replaceFragment(activity, activity.getHomeFragment(), "HomeFragment", false);
	                
	            } 
	            else 
	            {
	            
	                // permission denied, boo! Disable the
	                // functionality that depends on this permission.
	            	if (activity.getLoginFragment() == null)
	            		activity.setLoginFragment(new LoginTabFragment());
	            	
	            	MainActivity.replaceFragment(activity, activity.getLoginFragment(), LoginTabFragment.tag, false);
	            }
	            return;
	        }
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	    
		// Results are forwarded only when RESULT_OK and data are both present, to the helper and
		// to the active session set by the button handler.
		if (resultCode == Activity.RESULT_OK)
		{
			if (data != null)
			{	
			    uiHelper.onActivityResult(requestCode, resultCode, data);
			    Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
			}
		}
	}
	
	/**
	 * Resume, pause, destroy and save-state each forward to uiHelper so the SDK can track the
	 * session across the fragment lifecycle.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		uiHelper.onResume();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		
		uiHelper.onPause();
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		uiHelper.onDestroy();
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Success needs code 200, no exception and a non-null body; a null body ends silently. A
	 * Successful reply stores a pre-verified user with the server's ID, clears the form and opens
	 * the verify screen.
	 */
	private WebServiceRequest.Callback registerCallback = new WebServiceRequest.Callback() 
	{	
		@Override
		public void onResult(int responseCode, String responseMessage, Exception exception) 
		{
			if (responseCode == 200 && exception == null)
			{
				if (responseMessage != null)
				{
					try 
					{
						JSONObject jResponse = new JSONObject(responseMessage);
						
						// A missing key throws JSONException, which lands in the generic failure
						// alert.
						if (jResponse.getBoolean("Successful"))
						{
							User verifyUser = new User();
							verifyUser.setId(jResponse.getString("ID"));
							verifyUser.setFirstName(user.getFirstName());
							verifyUser.setLastName(user.getLastName());
							verifyUser.setPassword(user.getPassword());
							verifyUser.setEmail(user.getEmail());
							verifyUser.setPhone(user.getPhone());
							
							//populate VerifySession
							VerifySession.storePreVerifiedUser(verifyUser);
							
							//clear inputs
							RegistrationFragment regFrag = (RegistrationFragment)getChildFragmentManager().findFragmentByTag("RegistrationFragment");
							regFrag.clearInputs();
							
							//navigateToVerifyFragment
							if (activity.getVerifyFragment() == null)
								activity.setVerifyFragment(new VerifyFragment());
							
							MainActivity.replaceFragment(activity, activity.getVerifyFragment(), "VerifyFragment", false);
							
						}
						else
						{
							Utils.showAlert(getActivity(), "Register Failed", jResponse.getString("ErrorMessage"), "OK");
							
							// Any open Facebook session is closed and its token cleared so the
							// next button press starts a new login.
							if ((Session.getActiveSession() != null) && (Session.getActiveSession().isOpened()))
								Session.getActiveSession().closeAndClearTokenInformation();
						}
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
						Utils.showAlert(getActivity(), "Register Failed", "Unable to register", "OK");
					}
				}
			}
			else if (exception != null)
			{
				// Only IOExceptions raise an alert; any other exception ends with nothing shown.
				if (exception instanceof IOException)
				{
					Utils.showAlert(getActivity(), "Failed", "Failed to register, check your internet connection", "OK");
				}
			}
			else
			{
				
				Utils.showAlert(getActivity(), "Register Failed", "Check your inputs, or change your email", "OK");
			}
		}
	};
	
	/**
	 * Parses the user from the reply and restores its password from the sign-in tab or the user
	 * field. It accepts only a non-empty id and an email other than the text "null", then
	 * authorizes on the activity's session.
	 */
	private WebServiceRequest.Callback loginCallback = new WebServiceRequest.Callback() 
	{
		@Override
		public void onResult(int responseCode, String responseMessage, Exception exception) 
		{
			if (responseCode == 200 && exception == null)
			{
				if (responseMessage != null)
				{
					try 
					{
						JSONObject jResponse = new JSONObject(responseMessage);
						
						if (jResponse.getBoolean("Successful"))
						{
							User wislUser = new User(jResponse);
							
							if (user == null)
							{
								SignInFragment frgSign = (SignInFragment)getChildFragmentManager().findFragmentByTag("SignInFragment");
								
								if (frgSign != null)
									wislUser.setPassword(frgSign.getInputtedPassword());
							}
							else
								wislUser.setPassword(user.getPassword());
							
							if ((!wislUser.getId().equals("")) && (!wislUser.getEmail().equals("null")))
							{	
								// Same device, or no local device id, finishes here; a different
								// device first has its id rewritten on the server.
								if ((Utils.getDeviceID(getActivity()).equals(wislUser.getDeviceId()) || (Utils.getDeviceID(getActivity()).equals(""))))
								{				
									activity.getSupportActionBar().show();
									activity.getSession().authorize(wislUser);
									
									// Below M location is granted at install, so it goes home
									// directly; on M and later home needs the runtime grant, else
									// the activity asks for it.
									if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
						        	{
										if (activity.getHomeFragment() == null)
							        		activity.setHomeFragment(new HomeFragment());
										
										MainActivity.replaceFragment(activity, activity.getHomeFragment(), "HomeFragment", false);
						        	}
						        	else 
						        	{
						        		activity.requestLocationPermission();
						        	}
									
									user = null;
								
									activity.logoutFB(fbSession);
								}
								else
								{
									//update webservice device id to new device
									wislUser.setDeviceId(Utils.getDeviceID(getActivity()));
									
									activity.getSupportActionBar().show();
									activity.getSession().authorize(wislUser);
									
									// Home navigation waits for updateUserCallback, which proceeds
									// whatever the update outcome.
									API.UpdateUser(activity, wislUser, "", updateUserCallback);
								}
							}
							else
							{
								Utils.showAlert(getActivity(), "Login Unsuccessful", "Unable to login", "OK");
							}
						}
						else
						{
							Utils.showAlert(getActivity(), "Login Unsuccessful", jResponse.getString("ErrorMessage"), "OK");
						}
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
						Utils.showAlert(getActivity(), "Login Unsuccessful", "Unable to login", "OK");
					}
				}
			}
			else if (exception != null)
			{
				if (exception instanceof IOException)
				{
					Utils.showAlert(getActivity(), "Login Unsuccessful", "Unable to login, check your internet connection", "OK");
				}
			}
			else
			{
				
					// A non-200 reply without an exception is treated as bad credentials and ends
					// any Facebook login.
					activity.logoutFB(fbSession);
					Utils.showAlert(getActivity(), "Login Unsuccessful", "Incorrect Username and/or password", "OK");
			}
		}
	};
	
	/**
	 * Shows the server's ErrorMessage only when Successful is false; a failed request or bad JSON
	 * is silent. It then always continues to home or the permission request, since the user is
	 * already authorized locally.
	 */
	private WebServiceRequest.Callback updateUserCallback = new WebServiceRequest.Callback() 
	{
		@Override
		public void onResult(int responseCode, String responseMessage, Exception e) 
		{
			if (responseCode == 200 && responseMessage != null && e == null)
			{
				try 
				{
					JSONObject jResult = new JSONObject(responseMessage);
					
					if (!jResult.getBoolean("Successful"))
						Utils.showAlert(activity, "Failed", jResult.getString("ErrorMessage"), "OK");
				} 
				catch (JSONException e1) 
				{
					e1.printStackTrace();
				}
			}
			
			if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
        	{
    			if (activity.getHomeFragment() == null)
            		activity.setHomeFragment(new HomeFragment());
    			
            	MainActivity.replaceFragment(activity, activity.getHomeFragment(), "HomeFragment", false);
        	}
        	else 
        	{
        		activity.requestLocationPermission();
        	}
			
			user = null;
		
			activity.logoutFB(fbSession);
		}
	};
	
	/**
	 * Carries the profile-built user from the register call to its reply. Success signs in with
	 * email and Facebook id as password; the exact "Email already Exists" error switches to the
	 * Facebook sign-in call; both end in loginCallback.
	 */
	private class FacebookRegisterCallback implements WebServiceRequest.Callback
	{
		/**
		 * Shadows the fragment's user field inside this class.
		 */
		private User user;
		
		public FacebookRegisterCallback(User user)
		{
			this.user = user;
		}
		
		@Override
		public void onResult(int responseCode, String responseMessage, Exception e) 
		{
			// A 200 with a null body or an exception falls through to the generic alert below;
			// JSON errors only print a stack trace.
			if (responseCode == 200 && responseMessage != null && e == null)
			{
				try 
				{
					JSONObject jResult = new JSONObject(responseMessage);
					
					if (jResult.getBoolean("Successful"))
					{
						API.SignInUser(getActivity(), user.getEmail(), "", user.getPassword(), loginCallback);
					}
					else
					{
						if (jResult.getString("ErrorMessage").equals("Email already Exists"))
						{
							API.SignInFBUser(getActivity(), user.getEmail(), user.getFacebookID(), user.getPassword(), loginCallback);
						}
						else
						{
							Utils.showAlert(getActivity(), "Failed", jResult.getString("ErrorMessage"), "OK");
						}
					}
				} 
				catch (JSONException e1) 
				{
					e1.printStackTrace();
				}
				
			}
			else if (responseCode == 401)
			{
				//session/token failed
				if (fbSession != null)
				{
					// A 401 closes the open session and clears its token without an alert, so the
					// next press logs in again.
					if (fbSession.isOpened())
						fbSession.closeAndClearTokenInformation();
				}
			}
			else
			{
				Utils.showAlert(getActivity(), "Failed", "Unable to login with Facebook", "OK");
			}
		}
	};
	
}
