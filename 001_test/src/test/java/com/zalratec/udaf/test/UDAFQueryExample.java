/*
 * Runs a UDAF class without a server, making its calls in the order a single-series aggregation
 * query does: createState, validate, beforeStart, addInput for each region, then outputFinal into
 * a one-row column. One State is reset before each region. With several regions each partial is
 * serialized, deserialized into a fresh State and merged by combineState into the reset main
 * State. columns turns a comma-separated string into the two columns addInput receives.
 */
package com.zalratec.udaf.test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.iotdb.tsfile.read.common.block.column.BinaryColumnBuilder;
import org.apache.iotdb.tsfile.read.common.block.column.BooleanColumnBuilder;
import org.apache.iotdb.tsfile.read.common.block.column.Column;
import org.apache.iotdb.tsfile.read.common.block.column.ColumnBuilder;
import org.apache.iotdb.tsfile.read.common.block.column.TimeColumnBuilder;
import org.apache.iotdb.tsfile.utils.Binary;
import org.apache.iotdb.tsfile.utils.BitMap;
import org.apache.iotdb.udf.api.State;
import org.apache.iotdb.udf.api.UDAF;
import org.apache.iotdb.udf.api.customizer.config.UDAFConfigurations;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameterValidator;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameters;
import org.apache.iotdb.udf.api.exception.UDFException;
import org.apache.iotdb.udf.api.type.Type;
import org.apache.iotdb.udf.api.utils.ResultValue;

/**
 * 示例：代替 IoTDB 1.3 执行一条对单个序列的聚合查询（IoTDB 1.3 不在本机，只演示它调用 UDAF 的顺序）。
 *
 * <p>参数：UDAF 类名、序列类型（TEXT 或 BOOLEAN）、每个数据区域一个参数（逗号分隔的值，null 为空行）。
 * 一个区域时一步查询；多个区域时各区域 serialize，再 deserialize 并 combineState 到最终状态。
 */
public class UDAFQueryExample {

  /**
   * A UDFException prints its message and exits with status 1; any other exception propagates out
   * of main.
   */
  public static void main(String[] args) throws Exception {
    try {
      System.out.println(
          run(args[0], Type.valueOf(args[1]), null, Arrays.copyOfRange(args, 2, args.length)));
    } catch (UDFException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }

  /** Runs the query with the given bitMap on every region; returns its result, or null. */
  public static Object run(String className, Type type, BitMap bitMap, String... regions)
      throws Exception {
    // The class must be on the classpath and have a no-argument constructor.
    UDAF udaf = (UDAF) Class.forName(className).getDeclaredConstructor().newInstance();
    UDFParameters parameters =
        new UDFParameters(
            Collections.singletonList("root.sg.d1.s1"),
            Collections.singletonList(type),
            Collections.emptyMap());
    State state = udaf.createState();
    udaf.validate(new UDFParameterValidator(parameters));
    // beforeStart records the output type here, and that type later picks the builder for the
    // result column.
    UDAFConfigurations configurations = new UDAFConfigurations();
    udaf.beforeStart(parameters, configurations);
    // With one region there is no serialize round trip, so this is the one-step query.
    if (regions.length == 1) {
      state.reset();
      udaf.addInput(state, columns(type, regions[0]), bitMap);
    } else {
      List<byte[]> partials = new ArrayList<>();
      for (String region : regions) {
        state.reset();
        udaf.addInput(state, columns(type, region), bitMap);
        // Each region's partial is saved as bytes before the state is reset for the next region,
        // so regions a,b and c give two partials.
        partials.add(state.serialize());
      }
      // Empties the main state so that only the combined partials contribute, not the last
      // region's rows.
      state.reset();
      for (byte[] partial : partials) {
        State partialState = udaf.createState();
        partialState.deserialize(partial);
        udaf.combineState(state, partialState);
      }
    }
    // Any output type other than TEXT is read back as a boolean.
    boolean text = configurations.getOutputDataType() == Type.TEXT;
    ColumnBuilder builder = text ? new BinaryColumnBuilder(null, 1) : new BooleanColumnBuilder(null, 1);
    udaf.outputFinal(state, new ResultValue(builder));
    Column result = builder.build();
    // A null in row 0 means outputFinal wrote null, as it does for all-null input.
    if (result.isNull(0)) {
      return null;
    }
    return text ? result.getBinary(0).getStringValue(StandardCharsets.UTF_8) : result.getBoolean(0);
  }

  /** The value column and, last as IoTDB passes it, the time column of one region. */
  private static Column[] columns(Type type, String region) {
    // The limit -1 keeps trailing empty strings, so a, gives two values. For BOOLEAN, parseBoolean
    // turns anything but true (ignoring case) into false.
    String[] values = region.split(",", -1);
    ColumnBuilder valueBuilder =
        type == Type.TEXT
            ? new BinaryColumnBuilder(null, values.length)
            : new BooleanColumnBuilder(null, values.length);
    TimeColumnBuilder timeBuilder = new TimeColumnBuilder(null, values.length);
    for (int i = 0; i < values.length; i++) {
      timeBuilder.writeLong(i);
      if ("null".equals(values[i])) {
        valueBuilder.appendNull();
      } else if (type == Type.TEXT) {
        valueBuilder.writeBinary(new Binary(values[i], StandardCharsets.UTF_8));
      } else {
        valueBuilder.writeBoolean(Boolean.parseBoolean(values[i]));
      }
    }
    return new Column[] {valueBuilder.build(), timeBuilder.build()};
  }
}
