/*
 * On any broadcast it receives, disables the lock activity if it is enabled and sets the
 * child-lock setting to -1; if that throws, it still disables the lock activity.
 */
package com.welrator.rattle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

 public class ShutdownReciever extends BroadcastReceiver {

	private RattleUtility rattleUtility;
	
	public ShutdownReciever() {
	   rattleUtility = RattleUtility.GetInstance();
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
	  
	  try {
			
		  if (LockManager.isLockActivityEnabled(context)) {
			  LockManager.disableLockActivity(context, context.getPackageManager());
			  rattleUtility.setChildLockSetting(context, -1);
		  }
			
		
	   } catch (Exception _e) {
		  LockManager.disableLockActivity(context, context.getPackageManager());
	   }
	  }
 }
