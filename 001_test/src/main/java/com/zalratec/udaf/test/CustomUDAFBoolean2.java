/*
 * Computes the logical AND of all non-null values of one BOOLEAN input series and outputs it as
 * BOOLEAN, or null when no non-null value was seen. The state keeps the running AND and a count of
 * the values that went into it. addInput dispatches on the type stored by beforeStart, so
 * beforeStart must run before any input is added. combineState adds the counts and ANDs the
 * values, and serialize/deserialize carry both fields across partial states.
 */
package com.zalratec.udaf.test;

import java.nio.ByteBuffer;

import org.apache.iotdb.tsfile.exception.write.UnSupportedDataTypeException;
import org.apache.iotdb.tsfile.read.common.block.column.Column;
import org.apache.iotdb.tsfile.utils.BitMap;
import org.apache.iotdb.udf.api.State;
import org.apache.iotdb.udf.api.UDAF;
import org.apache.iotdb.udf.api.customizer.config.UDAFConfigurations;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameterValidator;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameters;
import org.apache.iotdb.udf.api.exception.UDFException;
import org.apache.iotdb.udf.api.type.Type;
import org.apache.iotdb.udf.api.utils.ResultValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomUDAFBoolean2 implements UDAF {

  private static final Logger LOGGER = LoggerFactory.getLogger(CustomUDAFBoolean2.class);
  /**
   * Read by the switch in addInput, so it must be set by beforeStart first.
   */
  private Type dataType;

  /**
   * value is the running AND, and count is the number of non-null rows that were folded into it.
   */
  static class AvgState implements State {

    Boolean value;
    long count;

    @Override
    public void reset() {
      LOGGER.info("########## CustomUDAFBoolean # AvgState # reset ############");
      // true is the identity of AND, so a fresh state with count 0 leaves any state it is combined
      // with unchanged.
      value = true;
      count = 0L;
    }

    @Override
    public byte[] serialize() {
      LOGGER.info("########## CustomUDAFBoolean # AvgState # serialize ############");
      // value is written as a 4-byte big-endian int of 1 or 0, then count as an 8-byte long.
      return ByteBuffer.allocate(Integer.BYTES + Long.BYTES)
          .putInt(value ? 1 : 0)
          .putLong(count)
          .array();
    }

    @Override
    public void deserialize(byte[] bytes) {
      LOGGER.info("########## CustomUDAFBoolean # AvgState # deserialize ############");
      // Expects the 12-byte layout written by serialize, read back int first and then long.
      ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
      // Any nonzero int reads back as true.
      value = byteBuffer.getInt() != 0;
      count = byteBuffer.getLong();
    }
  }

  @Override
  public void validate(UDFParameterValidator validator) throws UDFException {
    LOGGER.info("########## CustomUDAFBoolean # validate ############");
    validator.validateInputSeriesNumber(1).validateInputSeriesDataType(0, Type.BOOLEAN);
  }

  @Override
  public void beforeStart(UDFParameters udfParameters, UDAFConfigurations configurations) {
    LOGGER.info("########## CustomUDAFBoolean # beforeStart ############");
    dataType = udfParameters.getDataType(0);
    configurations.setOutputDataType(Type.BOOLEAN);
  }

  @Override
  public State createState() {
    LOGGER.info("########## CustomUDAFBoolean # createState ############");
    return new CustomUDAFBoolean2.AvgState();
  }

  @Override
  public void addInput(State state, Column[] columns, BitMap bitMap) {
    LOGGER.info("########## CustomUDAFBoolean # addInput ############");
    CustomUDAFBoolean2.AvgState avgState = (CustomUDAFBoolean2.AvgState) state;
    // BOOLEAN is the only supported case; any other type throws.
    switch (dataType) {
      case BOOLEAN:
        addBooleanInput(avgState, columns, bitMap);
        break;
      default:
        throw new UnSupportedDataTypeException(
                String.format("Unsupported data type in aggregation function : %s", dataType));
    }
  }

  @Override
  public void combineState(State state, State rightState) {
    LOGGER.info("########## CustomUDAFBoolean # combineState ############");

    CustomUDAFBoolean2.AvgState avgState = (CustomUDAFBoolean2.AvgState) state;
    CustomUDAFBoolean2.AvgState avgRightState = (CustomUDAFBoolean2.AvgState) rightState;
    // 合并逻辑
    avgState.count += avgRightState.count;
    // For example, left (false, count 2) combined with right (true, count 3) gives (false, count
    // 5).
    avgState.value = avgState.value & avgRightState.value;
  }

  @Override
  public void outputFinal(State state, ResultValue resultValue) {
    LOGGER.info("########## CustomUDAFBoolean # outputFinal ############");

    // A count of 0 means no non-null row was seen, so the result is null rather than the initial
    // true.
    CustomUDAFBoolean2.AvgState avgState = (CustomUDAFBoolean2.AvgState) state;
    // 最终结果
    if (avgState.count != 0) {
      resultValue.setBoolean(avgState.value);
    } else {
      resultValue.setNull();
    }
  }

  private void addBooleanInput(CustomUDAFBoolean2.AvgState state, Column[] columns, BitMap bitMap) {
    // The row count comes from the last column but is applied to columns[0]; rows that are
    // unmarked in a non-null bitMap are skipped.
    int count = columns[columns.length - 1].getPositionCount();
    // 聚合逻辑
    for (int i = 0; i < count; i++) {
      if (bitMap != null && !bitMap.isMarked(i)) {
        continue; // 标记位跳过
      }
      if (!columns[0].isNull(i)) {
        state.count++; // 非空数据个数加1
        // Once the value is false it stays false: the inputs true, false, true give false with
        // count 3.
        state.value = state.value & columns[0].getBoolean(i);
      }
    }
  }
}
