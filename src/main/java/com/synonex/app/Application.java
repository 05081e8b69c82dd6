/*
 * Application class for the app; it inherits all behaviour from BaseApplication unchanged.
 */
package com.synonex.app;

import base.BaseApplication;

public final class Application extends BaseApplication{
}
