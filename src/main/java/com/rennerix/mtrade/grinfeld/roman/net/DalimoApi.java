package com.rennerix.mtrade.grinfeld.roman.net;

/** Remote functions over HTTP: the same calls as ServerApi (callFunction). */
public class DalimoApi extends ServerApi {
}
