/*
 * Holds one HTTP base address, ending in a slash, as a shared constant.
 */
package com.example.yuewuyou.net;

public class Url {
	public static final String PATH="http://api.service.example:81/PHMP/";
}
