/*
 * Tests CustomUDAFBoolean by calling it directly through a private query helper. The helper builds
 * BOOLEAN value and time columns from comma-separated strings and makes the UDAF calls in query
 * order. A single region is fed into one State and read out. With several regions, each region's
 * state is serialized after addInput; the State is then reset, and each partial is deserialized
 * into a fresh State and merged by combineState before outputFinal. The tests cover AND over
 * non-null values, split versus one-step results, BitMap skipping, null for all-null input, and
 * UDFException for a TEXT series or two series.
 */
package com.zalratec.udaf.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.iotdb.udf.api.State;
import org.apache.iotdb.udf.api.customizer.config.UDAFConfigurations;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameterValidator;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameters;
import org.apache.iotdb.udf.api.exception.UDFException;
import org.apache.iotdb.udf.api.type.Type;
import org.apache.iotdb.udf.api.utils.ResultValue;
import org.apache.tsfile.block.column.Column;
import org.apache.tsfile.read.common.block.column.BooleanColumnBuilder;
import org.apache.tsfile.read.common.block.column.TimeColumnBuilder;
import org.apache.tsfile.utils.BitMap;
import org.junit.Test;

public class CustomUDAFBooleanTest {

  /** Drives the class as IoTDB does: one region is a one-step query, several a split one. */
  private static Boolean query(BitMap bitMap, String... regions) throws UDFException {
    CustomUDAFBoolean udaf = new CustomUDAFBoolean();
    UDFParameters parameters =
        new UDFParameters(
            Collections.singletonList("root.sg.d1.s1"),
            Collections.singletonList(Type.BOOLEAN),
            Collections.emptyMap());
    State state = udaf.createState();
    udaf.validate(new UDFParameterValidator(parameters));
    udaf.beforeStart(parameters, new UDAFConfigurations());
    // Stays empty for a one-region query, which is how the code below tells the two paths apart.
    List<byte[]> partials = new ArrayList<>();
    for (String region : regions) {
      state.reset();
      // Without a limit, split drops trailing empty strings; null marks a null row and any other
      // value goes through parseBoolean.
      String[] values = region.split(",");
      BooleanColumnBuilder valueBuilder = new BooleanColumnBuilder(null, values.length);
      TimeColumnBuilder timeBuilder = new TimeColumnBuilder(null, values.length);
      for (int i = 0; i < values.length; i++) {
        timeBuilder.writeLong(i);
        if ("null".equals(values[i])) {
          valueBuilder.appendNull();
        } else {
          valueBuilder.writeBoolean(Boolean.parseBoolean(values[i]));
        }
      }
      // The value column comes first and the time column last, with each row's index as its time.
      udaf.addInput(state, new Column[] {valueBuilder.build(), timeBuilder.build()}, bitMap);
      if (regions.length > 1) {
        partials.add(state.serialize());
      }
    }
    if (!partials.isEmpty()) {
      // Reset so that only the deserialized partials, not the last region's rows, make up the
      // final state.
      state.reset();
      for (byte[] partial : partials) {
        State partialState = udaf.createState();
        partialState.deserialize(partial);
        udaf.combineState(state, partialState);
      }
    }
    BooleanColumnBuilder builder = new BooleanColumnBuilder(null, 1);
    udaf.outputFinal(state, new ResultValue(builder));
    Column result = builder.build();
    return result.isNull(0) ? null : result.getBoolean(0);
  }

  @Test
  public void andsNonNullValues() throws Exception {
    assertEquals(true, query(null, "true,null,true"));
    assertEquals(false, query(null, "true,false"));
  }

  @Test
  public void splitQueryGivesTheOneStepResult() throws Exception {
    assertEquals(true, query(null, "true", "null,true"));
  }

  @Test
  public void skipsRowsTheBitMapLeavesOut() throws Exception {
    BitMap bitMap = new BitMap(2);
    // Only row 0 is marked, so the false in row 1 is skipped and the result is true.
    bitMap.mark(0);
    assertEquals(true, query(bitMap, "true,false"));
  }

  @Test
  public void onlyNullRowsGiveNull() throws Exception {
    assertNull(query(null, "null,null"));
  }

  @Test
  public void refusesAnotherTypeOrTwoSeries() {
    for (List<Type> types :
        Arrays.asList(
            Collections.singletonList(Type.TEXT), Arrays.asList(Type.BOOLEAN, Type.BOOLEAN))) {
      UDFParameters parameters =
          new UDFParameters(
              Arrays.asList("root.sg.d1.s1", "root.sg.d1.s2").subList(0, types.size()),
              types,
              Collections.emptyMap());
      assertThrows(
          UDFException.class,
          () -> new CustomUDAFBoolean().validate(new UDFParameterValidator(parameters)));
    }
  }
}
