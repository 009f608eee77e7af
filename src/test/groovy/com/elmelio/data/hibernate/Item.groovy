/*
 * Entity the Hibernate tests seed and query; its pair column, of database type pair, is carried as
 * text such as (1,abc).
 */
package com.elmelio.data.hibernate

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id

import org.hibernate.annotations.Type

@Entity
class Item
{
	@Id @GeneratedValue Long id
	String name
	Integer amount
	@Type(type = 'com.elmelio.data.hibernate.types.postgres.CompositeType')
	@Column(columnDefinition = 'pair')
	String pair
}
