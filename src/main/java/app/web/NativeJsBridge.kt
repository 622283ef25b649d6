package app.web

/**
 * Object the page reaches as window.NativeApp; the page calls none of its members yet.
 */
class NativeJsBridge
