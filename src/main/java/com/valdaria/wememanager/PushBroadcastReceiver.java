/*
 * Exposes the library's push receiver under this package, adding no behavior of its own.
 */
package com.valdaria.wememanager;

import com.valdaria.weme.push.WmPushBroadcastReceiver;

public class PushBroadcastReceiver extends WmPushBroadcastReceiver {
}
