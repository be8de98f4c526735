/*
 * Reads a packaged settings file into an ordered map of trimmed keys and values. apply() then sets
 * each value on the target's public field of the same name by reflection, converting it by the
 * field's type.
 */
package sengine.utils;

import com.badlogic.gdx.files.FileHandle;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import sengine.File;
import sengine.graphics2d.Shader;

/**
 * Settings file of "name = value" lines, applied to the public fields of the same names.
 */
public class Config
{
	private final Map<String, String> values = new LinkedHashMap<>();

	/**
	 * @param required False to give an empty config when the file is missing.
	 */
	public static Config load(String filename, boolean required)
	{
		Config config = new Config();

		FileHandle file = File.open(filename, true, required);

		if (file != null)
		{
			// Lines without '=' are skipped, and only the first '=' splits, so "a = b=c" gives key
			// a and value b=c; trim() also drops a trailing carriage return.
			for (String line : file.readString().split("\n"))
			{
				int equals = line.indexOf('=');

				if (equals != -1)
				{
					// A repeated key keeps its first place in the order but takes the later value.
					config.values.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
				}
			}
		}

		return config;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void apply(Object target)
	{
		for (Map.Entry<String, String> entry : values.entrySet())
		{
			String value = entry.getValue();

			try
			{
				Field field = target.getClass().getField(entry.getKey());
				Class<?> type = field.getType();

				if (type == int.class)
				{
					// decode also reads hex and octal: "0x10" sets 16 and "010" sets 8.
					field.setInt(target, Integer.decode(value));
				}
				else if (type == boolean.class)
				{
					// Anything but "true", in any letter case, sets false.
					field.setBoolean(target, Boolean.parseBoolean(value));
				}
				else if (type.isEnum())
				{
					field.set(target, Enum.valueOf((Class<Enum>)type, value));
				}
				else if (type == Shader.class)
				{
					// Only the filename is stored here; compiling waits for the shader's first
					// bind().
					field.set(target, Shader.load(value));
				}
				else
				{
					field.set(target, value);
				}
			}
			catch (ReflectiveOperationException e)
			{
				// Covers a field that doesn't exist or can't be set; parse errors from decode or
				// valueOf pass through as they are.
				throw new RuntimeException("Cannot set " + entry.getKey() + " = " + value + " on " + target.getClass().getName(), e);
			}
		}
	}
}
