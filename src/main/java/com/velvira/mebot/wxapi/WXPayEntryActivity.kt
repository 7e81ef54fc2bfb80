/*
 * WeChat opens this activity with the result of a payment; it is handled like every other reply.
 */
package com.velvira.mebot.wxapi

class WXPayEntryActivity : WXEntryActivity()
