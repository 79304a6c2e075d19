/*
 * Computes the logical AND of one boolean input series as an IoTDB user-defined aggregate, and
 * returns null when no non-null value was seen. The state keeps the running conjunction and a
 * count of the non-null values folded into it. addInput folds rows into a state, combineState
 * merges partial states, serialize and deserialize carry a state as a 12-byte buffer, and
 * outputFinal reads the result. value stays null until reset sets it to true, so reset is expected
 * before addInput or combineState unboxes it.
 */
package com.zalratec.udaf.test;

import java.nio.ByteBuffer;

import org.apache.iotdb.udf.api.State;
import org.apache.iotdb.udf.api.UDAF;
import org.apache.iotdb.udf.api.customizer.config.UDAFConfigurations;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameterValidator;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameters;
import org.apache.iotdb.udf.api.exception.UDFException;
import org.apache.iotdb.udf.api.type.Type;
import org.apache.iotdb.udf.api.utils.ResultValue;
import org.apache.tsfile.block.column.Column;
import org.apache.tsfile.utils.BitMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomUDAFBoolean implements UDAF {
  private static final Logger LOGGER = LoggerFactory.getLogger(CustomUDAFBoolean.class);

  /**
   * value holds the running AND and count holds the number of non-null inputs folded in; a count
   * of zero marks an empty group.
   */
  static class AvgState implements State {
    Boolean value;
    long count;

    public void reset() {
      LOGGER.info("########## CustomUDAFBoolean # AvgState # reset ############");
      // true is the identity for AND, so the first input decides the starting result.
      value = true;
      count = 0L;
    }

    public byte[] serialize() {
      LOGGER.info("########## CustomUDAFBoolean # AvgState # serialize ############");
      // Four bytes for the flag plus eight for count make 12 in all, and deserialize must read
      // them in the same order.
      ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES + Long.BYTES);
      buffer.putInt(value == false ? 0 : 1);
      buffer.putLong(count);
      return buffer.array();
    }

    public void deserialize(byte[] bytes) {
      LOGGER.info("########## CustomUDAFBoolean # AvgState # deserialize ############");
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      value = buffer.getInt() == 0 ? false : true;
      count = buffer.getLong();
    }
  }
@Override
  public void validate(UDFParameterValidator validator) throws UDFException {
    LOGGER.info("########## CustomUDAFBoolean # validate ############");
    validator
        .validateInputSeriesNumber(1)
        .validateInputSeriesDataType(0, Type.BOOLEAN);
  }
@Override
  public void beforeStart(UDFParameters parameters, UDAFConfigurations configurations) {
    LOGGER.info("########## CustomUDAFBoolean # beforeStart ############");
    configurations.setOutputDataType(Type.BOOLEAN);
  }
@Override
  public State createState() {
    LOGGER.info("########## CustomUDAFBoolean # createState ############");
    return new AvgState();
  }
@Override
  public void addInput(State state, Column[] columns, BitMap bitMap) {
    LOGGER.info("########## CustomUDAFBoolean # addInput ############");
    AvgState avgState = (AvgState) state;
    // The row count comes from the last column.
    int count = columns[columns.length - 1].getPositionCount();
    LOGGER.info("### count=" + count);
    for (int i = 0; i < count; i++) {
      // Rows whose bit is unmarked are skipped, and a null bitmap means every row counts.
      if (bitMap != null && !bitMap.isMarked(i)) {
        continue;
      }
      LOGGER.info("### columns[0]=" + columns[0] + "####" + i);
      if (!columns[0].isNull(i)) {
        LOGGER.info("### columns[0].getBoolean=" + columns[0].getBoolean(i));
        avgState.count++;
        // Inputs true, false, true give true & false & true = false, with count 3.
        avgState.value = avgState.value & columns[0].getBoolean(i);
      }
    }
  }
@Override
  public void combineState(State state, State rhs) {
    LOGGER.info("########## CustomUDAFBoolean # combineState ############");
    AvgState avgState = (AvgState) state;
    AvgState avgRhs = (AvgState) rhs;
    // Counts add so that outputFinal still knows whether either side saw data.
    avgState.count+=avgRhs.count;
    avgState.value = avgState.value & avgRhs.value;
  }

@Override
  public void outputFinal(State state, ResultValue resultValue) {
    LOGGER.info("########## CustomUDAFBoolean # outputFinal ############");
    AvgState avgState = (AvgState) state;
    // A group whose rows were all null or filtered out outputs null rather than the initial true.
    if (avgState.count != 0) {
      resultValue.setBoolean(avgState.value);
    } else {
      resultValue.setNull();
    }
  }
}
