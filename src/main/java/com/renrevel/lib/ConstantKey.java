package com.renrevel.lib;

//Class Level Constants

public class ConstantKey {
	
	//Base URL
	public static String base_url = "https://api.service.example/";
        
}
