package com.rennerix.mtrade.grinfeld.roman.api;

/** The notifications API login (login()), the same call as net.ApiClient. */
public class ServerApi extends com.rennerix.mtrade.grinfeld.roman.net.ApiClient {
}
