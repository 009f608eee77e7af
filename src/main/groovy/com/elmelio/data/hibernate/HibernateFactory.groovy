/*
 * Keeps one Hibernate SessionFactory per key in a static map, building it on first request from
 * the default configuration, a named configuration resource or given Properties. getFactory and
 * openSession build missing keys through the resource path, while close and closeAll shut
 * factories down and drop them so that later requests rebuild them.
 */
package com.elmelio.data.hibernate

import com.elmelio.common.Assert
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.cfg.Configuration

class HibernateFactory {

	private static Map<String, SessionFactory> factories = [:]
	
	public static final String DEFAULT_NAME = 'default'
	
	// 初始化SessionFactory
	static SessionFactory initialize(String resource = DEFAULT_NAME) {
		SessionFactory factory = factories[resource]
		// 不存在时，创建SessionFactory
		if (factory == null) {
			// Only the default key calls configure() without arguments; any other key is read as a
			// configuration resource path.
			factory = resource == DEFAULT_NAME ? new Configuration().configure().buildSessionFactory() :
				new Configuration().configure(resource).buildSessionFactory()
			factories.put(resource, factory)
		}
		factory
	}
	
	// 初始化SessionFactory
    static SessionFactory initialize(String name, Properties properties) {
	    Assert.hasText(name, 'name')
	    Assert.notNull(properties, 'properties')
		
		SessionFactory factory = factories[name]
		// 不存在时，创建SessionFactory
		if (factory == null) {
			// A name already in the cache returns its existing factory, and the new properties are
			// ignored.
			factory = new Configuration().setProperties(properties).buildSessionFactory()
			factories.put(name, factory)
		}
		factory
    }
	
	// 关闭SessionFactory，并从缓存中移除
	static SessionFactory close(String name) {
		Assert.hasText(name, 'name')
		
		SessionFactory factory = factories[name]
		if (factory != null) {
			factory.close()
			factories.remove(name)
		}
		factory
	}
	
	// 关闭所有SessionFactory，并从缓存中移除
	static void closeAll() {
		factories.values()*.close()
		factories.clear()
	}
	
	// 获取SessionFactory，不存在时初始化
	static SessionFactory getFactory(String name = DEFAULT_NAME) {
		Assert.hasText(name, 'name')
		
		SessionFactory factory = factories[name]
		if (factory == null) {
			// Unknown names are read as resource paths, so names built from Properties must be
			// initialized first.
			factory = initialize(name)
		}
		factory
	}
	
	static Session openSession(String name = DEFAULT_NAME) {
		getFactory(name).openSession()
	}
}
