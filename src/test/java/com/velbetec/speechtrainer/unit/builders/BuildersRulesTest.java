package com.velbetec.speechtrainer.unit.builders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Builder lookup by unit type, and categories as map keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BuildersRulesTest {

	private static UnitMetadata unit(String type) {
		return new UnitMetadata(7, "Unit", "poster.png", type, "Beginner", 0, true, 1);
	}

	private static AlgorithmsFactory.BuilderAlgorithmCreator creatorOf(final BuilderAlgorithm algorithm) {
		return new AlgorithmsFactory.BuilderAlgorithmCreator() {
			@Override
			public BuilderAlgorithm createAlgorithm(UnitMetadata md) {
				return algorithm;
			}
		};
	}

	@Test
	public void laterRegistrationReplacesAndUnknownTypesGiveNoAlgorithm() {
		BuilderAlgorithm first = new ListeningUnitBuilderAlgorithm(unit("RulesType"));
		BuilderAlgorithm second = new SpeakingUnitBuilderAlgorithm(unit("RulesType"));
		AlgorithmsFactory.registerAlgorithm("RulesType", creatorOf(first));
		AlgorithmsFactory.registerAlgorithm("RulesType", creatorOf(second));

		assertSame(second, AlgorithmsFactory.getAlgorithm(unit("RulesType")));
		assertEquals(1, Arrays.stream(AlgorithmsFactory.getUnitTypes()).filter("RulesType"::equals).count());
		assertNull(AlgorithmsFactory.getAlgorithm(unit("NoSuchType")));
		assertNull(AlgorithmsFactory.getAlgorithm(unit("rulestype")));
	}

	@Test
	public void categoriesWithTheSameIdAreOneKey() {
		Category stored = new Category(5L);
		stored.setDisplayName("Beginner");
		Category lookedUp = new Category(5L);
		lookedUp.setDisplayName("Another name");
		Map<Category, String> map = new HashMap<Category, String>();
		map.put(stored, "units of 5");

		assertEquals(stored, lookedUp);
		assertEquals("units of 5", map.get(lookedUp));
		assertNotEquals(stored, new Category(6L));
		assertNull(map.get(new Category(6L)));
		assertNull(map.get(new Category()));
	}
}
