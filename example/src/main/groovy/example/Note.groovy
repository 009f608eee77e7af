/*
 * JPA entity holding one text, keyed by a generated Long id.
 */
package example

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id

@Entity
class Note
{
	@Id @GeneratedValue Long id
	String text
}
