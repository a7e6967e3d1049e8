/*
 * Keeps the Spring context open until standard input ends, then try-with-resources closes it. Each
 * line is trimmed before use as the key, and a null result prints as "null".
 */
package com.tellelio.example;

import com.tellelio.ram.Ram;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例: 加载access-context.xml(需-Dzookeeper.address), 每读入一行key打印其ram值
 */
public class AccessExample {

	public static void main(String[] args) throws Exception {
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("access-context.xml")) {
			Ram ramManager = context.getBean("ramManager", Ram.class);
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			String key;
			while((key = reader.readLine()) != null){
				System.out.println(key + " = " + ramManager.getRam(key.trim()));
			}
		}
	}

}
