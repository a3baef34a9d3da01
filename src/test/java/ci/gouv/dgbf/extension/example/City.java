/*
 * Test entity that pairs a code, used as its identifier, with a city name; people refer to it
 * through their city code.
 */
package ci.gouv.dgbf.extension.example;

import ci.gouv.dgbf.extension.server.persistence.entity.AbstractIdentifiable;

import jakarta.persistence.Entity;

import lombok.NoArgsConstructor;

@Entity
@NoArgsConstructor
public class City extends AbstractIdentifiable {

	public String name;

	public City(String identifier,String name) {
		this.identifier = identifier;
		this.name = name;
	}
}
