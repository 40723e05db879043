// Stand-in for Bukkit's YamlConfiguration: the configuration tree as YAML, through snakeyaml; an item stack
// is written as a map marked "==", as Bukkit marks its serialised objects.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

	@Override
	public String saveToString() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		return new Yaml(options).dump(plain(root));
	}

	/** Replaces the whole tree by the one read. */
	@Override
	@SuppressWarnings("unchecked")
	public void loadFromString(String contents) {
		root.clear();
		Object loaded = new Yaml().load(contents);
		if (loaded instanceof Map)
			root.putAll((Map<String, Object>) section((Map<?, ?>) loaded));
	}

	private static Object plain(Object value) {
		if (value instanceof ItemStack) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("==", ItemStack.class.getName());
			map.putAll(((ItemStack) value).serialize());
			return map;
		}
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				map.put(entry.getKey().toString(), plain(entry.getValue()));
			return map;
		}
		return value;
	}
}
