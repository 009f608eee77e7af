/*
 * Entity with an assigned id whose content column is read and written through SqlVariant.
 */
package com.elmelio.data.hibernate

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id

import org.hibernate.annotations.Type

@Entity
class Variant
{
	@Id Long id
	@Type(type = 'com.elmelio.data.hibernate.types.SqlVariant')
	@Column(columnDefinition = 'other')
	Object content
}
