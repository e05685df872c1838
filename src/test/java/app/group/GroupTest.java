package app.group;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class GroupTest {

	private static Group group(String name, boolean active) {
		Group group = new Group();
		group.name = name;
		group.active = active;
		return group;
	}

	@Test
	public void activeGroupsComeFirstThenByNameIgnoringCase() {
		List<Group> groups = new ArrayList<>(Arrays.asList(group("delta", false), group("Bravo", true),
				group("alpha", false), group("charlie", true)));
		// Active groups sort before inactive ones, and each part by name ignoring case, so Bravo
		// and charlie lead although alpha sorts first.
		Collections.sort(groups);
		List<String> names = new ArrayList<>();
		for (Group group : groups) names.add(group.name);
		assertEquals(Arrays.asList("Bravo", "charlie", "alpha", "delta"), names);
	}
}
