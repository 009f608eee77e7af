/*
 * Saves two notes, prints the first ten ordered by text and the total count, then deletes that
 * page.
 */
package example

import com.elmelio.data.hibernate.HibernateDataManager

def dm = new HibernateDataManager()
dm.beginTransaction()
dm.save(new Note(text: 'first'), new Note(text: 'second'))
dm.commitTransaction()

def page = []
int total = dm.findAllPaging(page, Note, 'text', 0, 10)
page.each { println "${it.id}: ${it.text}" }
println "total: $total"

dm.beginTransaction()
dm.delete(page)
dm.commitTransaction()
dm.close()
