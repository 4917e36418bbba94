// Injected at document start by com.template.app.MainActivity: tells the page it runs in the native shell.
window.__NATIVE_APP__ = true;
window.__NATIVE_PLATFORM__ = 'android';
