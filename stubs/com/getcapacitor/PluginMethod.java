/*
 * Stand-in for the container's marker of the plugin methods that the web layer may call. The
 * container's Android library is served only as source built by the Android Gradle plugin, so the
 * plugins here are built and run against this small stand-in; see README.md.
 */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {}
