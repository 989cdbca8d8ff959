package com.bellator.internetConnectionCheckLibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import java.net.InetAddress;

public class InternetConnectionCheck {

	private static boolean isConnected = false;
	private static boolean isChecked = true;
	private static boolean isDebugMode = true;	

	/**	0 - ошибка не зафиксирована */
	private static final int ERROR_none = 0;
	/** 100 - ошибка в методе cm.getActiveNetworkInfo в isNetworkAvailable */
	private static final int ERROR_getActiveNetworkInfo = 100;
	/** 101 - ошибка в методе cm.getActiveNetworkInfo().isConnected в isNetworkAvailable */
	private static final int ERROR_isConnected = 101;
	/** 103 - ошибка в методе isPingAvailable */
	private static final int ERROR_isPingAvailable = 103;
	/** 104 - общая ошибка */	
	private static final int ERROR_exception = 104;	
	/** код ошибки */	
	private static int currentErrorCode = ERROR_none;	

	/**
	 * 	Логирование
	 */
	private static void log(String s) {
		// Logging follows the debugMode given to the last checkConnection call that actually
		// started a check.
		if (isDebugMode) {
			Log.d("internetConnectionCheckLibrary", "internetConnectionCheckLibrary: " + s);
		}	
	}	
	
	/**
	 * 	Проверка соединения с Интернет
	 * @param context 				- Контекст активити
	 * @param debugMode 			- режим для дебага
	 */		
    public static void checkConnection(Context context, boolean debugMode) {
    	
		// A new check starts only when no check is running. isChecked starts as true, so the first
		// call always runs, and calls made while a check runs are ignored along with their
		// debugMode.
		if (isChecked) {
			isDebugMode = debugMode;
			isChecked = false;
    		new InternetConnectionCheck.ConnectionChecker().execute(context);			
		}				
    }
	
	/**
	 * 	Проверка наличия интернет соединения.
	 * 	Внимание! Метод "InternetConnectionCheck.ifConnectionExists" сразу после запуска метода "InternetConnectionCheck.checkConnection"
	 * весьма вероятно, что не актуален и его значение не является свидетельством, что соединение с интернет действительно отсутствует.
	 * Рекомендуется проверять статус соединения с помощью метода "InternetConnectionCheck.ifChecked". Если его значение равно true,
	 * то можно с помощью метода InternetConnectionCheck.ifConnectionExists() проверять наличие интернет соединения
	 * @return 		- если true, то интернет есть
	 */
	public static boolean ifConnectionExists() {
		return isConnected;
	}	

	/**
	 * 	Флаг - проверен ли был интернет?
	 * @return 		- если true, то проверено 
	 */	
	public static boolean ifChecked() {
		return isChecked;
	}
	
	/**
	 * 	Возвращает код последней возникшей ошибки	 
	 * @return 		- код
	 */
	public static int getErrorCode() {
		return currentErrorCode;
	}	
	
	/**
	 * 	Проверка интернет соединения средствами ConnectivityManager
	 * @return 		- true - интернет есть, false - интернета нет
	 */
	private static boolean isNetworkAvailable(Context context) {
		boolean result = false;
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means there is no active network. The result stays false and the DNS
		// lookups are skipped.
		if (cm.getActiveNetworkInfo() == null) {currentErrorCode = ERROR_getActiveNetworkInfo;} else {
			if (!cm.getActiveNetworkInfo().isConnected()) {currentErrorCode = ERROR_isConnected;} else {
				result = true;
			}
		}
		return result;
	}	
	
	/**
	 * 	Проверка доступности сайта средствами InetAddress
	 * @param dns 		- на какой сайт выполняем пинг
	 * @return 			- true - сайт доступен, false - сайт не доступен
	 * @throws Exception 
	 */
	private static boolean isPingAvailable(String dns) throws Exception {
	    InetAddress inetAddress = InetAddress.getByName(dns);
	    log("isPingAvailable) " + dns + " " + inetAddress);
	    return !inetAddress.equals("");
	}
	
	/**
	 * 	Класс в асинхронном режиме проверяет наличие Интернет соединения
	 */
	public static class ConnectionChecker extends AsyncTask<Context, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Context... contexts) {
			
			// Only the first context passed to execute is used.
			Context context = contexts[0];		
			
			isChecked = false;
			
			try {
				if (isNetworkAvailable(context)) {				
					log("isNetworkAvailable");
					
					// The hosts are tried in order and the list stops at the first host that
					// resolves. InetAddress.getByName throws UnknownHostException when a name
					// cannot be resolved, so that exception ends the whole check in the catch
					// block with code 104.
					if (isPingAvailable("google.com") || isPingAvailable("vendor-site.example") || isPingAvailable("microsoft.com") || isPingAvailable("mail.ru")) {
						log("0) InternetConnectionCheck.isConnected = true"); 
						isConnected = true;
						// A success clears any error code left by an earlier check. On every other
						// path the last code stays until something overwrites it.
						currentErrorCode = ERROR_none;
					} else {
						currentErrorCode = ERROR_isPingAvailable;
						log("1) InternetConnectionCheck.isConnected = false"); 
						isConnected = false;						
					}

				} else {
					// The error code is left as isNetworkAvailable set it: 100 for no active
					// network, or 101 for a network that is not connected.
					log("2) InternetConnectionCheck.isConnected = false"); 
					isConnected = false;
				}												
				
			} catch (Exception e) {
				currentErrorCode = ERROR_exception;
				log("Exception: " + e.toString() + " " + e.getMessage());
				isConnected = false;
	        } finally {
	        	// ifChecked() turns true again on every path, including after an exception, so
	        	// callers polling it are never left waiting.
	        	isChecked = true;
	        }
	        
	        return true;
		}

	}
	
}
