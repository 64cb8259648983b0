/*
 * Keeps a row's variable–coefficient pairs as a singly linked list spread over three parallel
 * arrays, ordered by ascending variable id. head is the first slot and -1 ends the chain; a slot
 * whose id is -1 was freed by remove. tail and full decide where a new entry goes: slots fill in
 * order to the end, then freed slots are reused, and only when none is left do the arrays double.
 * Adding an entry raises the variable's usageCount and registers it with owner's row.
 */
package solver;

import java.util.Arrays;

/**
 * Store SolverVariable and their values in the form of a linked list
 */

public class LinkedVariableSet implements Row.RowVariables {
    /**
     * Magnitude below which addValue treats amounts and sums as zero. It is static and mutable, so
     * a change affects every instance.
     */
    public static float EPSILON = 0.001f;
    /**
     * The row passed to addToRow and removeFromRow as variables join or leave.
     */
    public final Row owner;
    /**
     * Its variables array, indexed by id, turns stored ids back into SolverVariable objects.
     */
    public final VariablePool cache;
    public int size = 0;
    public int capacity = 8;
    public SolverVariable lastVariable = null;
    /**
     * The three arrays share slot indices: each slot holds the id, coefficient and next slot of
     * one entry.
     */
    public int[] variableIds = new int[capacity];
    public int[] nextIndices = new int[capacity];
    public float[] values = new float[capacity];
    public int head = -1;
    /**
     * The highest slot handed out by sequential filling. Once full is set, remove points it at the
     * slot it freed so the next insert can reuse that slot.
     */
    public int tail = -1;
    /**
     * Set when sequential filling reaches the array end; cleared by growth and by clear.
     */
    public boolean full = false;


    public LinkedVariableSet(Row row, VariablePool cache){
        this.owner = row;
        this.cache = cache;
    }

    /**
     * Sets rather than accumulates the coefficient. A value of zero removes the variable, always
     * with z set to true.
     */
    @Override
    public final void add(SolverVariable solverVariable, float value) {
        if (value == 0f) {
            remove(solverVariable, true);
            return;
        }
        // An empty list always starts at slot 0. After clear, tail is -1, so tail++ makes it 0 and
        // sequential filling continues at slot 1.
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = solverVariable.id;
            nextIndices[head] = -1;
            solverVariable.usageCount++;
            solverVariable.addToRow(owner);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }
        int current = head;
        int counter = 0;
        int previous = -1;
        // An existing entry is overwritten in place and its usageCount is left unchanged.
        // Otherwise previous ends on the last entry with a smaller id, which is where insertion
        // keeps ids ascending: with ids 2, 5 and 9, adding 7 leaves previous on 5.
        while (current != -1 && counter < size) {
            if (variableIds[current] == solverVariable.id) {
                values[current] = value;
                return;
            }
            if (variableIds[current] < solverVariable.id) {
                previous = current;
            }
            current = nextIndices[current];
            counter++;
        }
        // Slot choice, in order: the next sequential slot; once full, the slot remove parked in
        // tail if it is free; otherwise a scan for a -1 slot; otherwise growth.
        int idIndex = tail + 1;
        if (full) {
            if (variableIds[tail] != -1) {
                idIndex = variableIds.length;
            } else {
                idIndex = tail;
            }
        }
        if (idIndex >= variableIds.length) {
            // The scan runs only when size shows a slot must be free.
            if (size < variableIds.length) {
                for (int i = 0;i < variableIds.length;i++) {
                    if (variableIds[i] == -1) {
                        idIndex = i;
                        break;
                    }
                }
            }
        }
        // Growth example: with eight slots in use, a ninth add gives idIndex 8, capacity 16 and
        // tail 7, which the tail++ below moves to 8. Links are slot numbers, so copying the arrays
        // keeps them valid.
        if (idIndex >= variableIds.length) {
            idIndex = variableIds.length;
            capacity *= 2;
            full = false;
            tail = idIndex - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }
        variableIds[idIndex] = solverVariable.id;
        values[idIndex] = value;
        if (previous != -1) {
            nextIndices[idIndex] = nextIndices[previous];
            nextIndices[previous] = idIndex;
        } else {
            nextIndices[idIndex] = head;
            head = idIndex;
        }
        solverVariable.usageCount++;
        solverVariable.addToRow(owner);
        size++;
        if (!full) {
            tail++;
        }
        if (size >= variableIds.length) {
            full = true;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * Substitutes row into this set. c is the coefficient of row.variable here; that entry is
     * removed, and each of row's terms is added times c. With x:2 here and a row for x holding a:3
     * and b:-1.5, x goes away, a gains 6 and b gains -3. If x is absent, c is 0 and addValue
     * ignores every product. Returns c.
     */
    @Override
    public float addFromRow(Row row, boolean z) {
        float value = getValue(row.variable);
        remove(row.variable, z);
        RowVariables rowVariables = row.variables;
        int size = rowVariables.size();
        for (int i = 0;i < size;i++) {
            SolverVariable variable = rowVariables.getVariable(i);
            addValue(variable, rowVariables.getValue(variable) * value, z);
        }
        return value;
    }

    /**
     * Detaches each entry's variable from owner, then empties the list by resetting head, tail,
     * full and size. The old slot contents stay and are overwritten as refilling starts again at
     * slot 0.
     */
    @Override
    public final void clear() {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            SolverVariable solverVariable = cache.variables[variableIds[current]];
            if (solverVariable != null) {
                solverVariable.removeFromRow(owner);
            }
            current = nextIndices[current];
            counter++;
        }
        head = -1;
        tail = -1;
        full = false;
        size = 0;
    }

    /**
     * Unlinks the entry and returns its coefficient, or 0 when the variable is absent. z decides
     * whether owner's row membership is dropped, while usageCount falls either way.
     */
    @Override
    public final float remove(SolverVariable solverVariable, boolean z) {
        if (lastVariable == solverVariable) {
            lastVariable = null;
        }
        if (head == -1) {
            return 0.0f;
        }
        int current = head;
        int counter = 0;
        int previous = -1;
        while (current != -1 && counter < size) {
            if (variableIds[current] == solverVariable.id) {
                if (current == head) {
                    head = nextIndices[current];
                } else {
                    nextIndices[previous] = nextIndices[current];
                }
                if (z) {
                    solverVariable.removeFromRow(owner);
                }
                solverVariable.usageCount--;
                size--;
                // The -1 marks the slot free for the scan in add and addValue; when full is set,
                // tail points at it so the next insert reuses it directly.
                variableIds[current] = -1;
                if (full) {
                    tail = current;
                }
                return values[current];
            }
            previous = current;
            current = nextIndices[current];
            counter++;
        }
        return 0.0f;
    }

    /**
     * Entries are counted from head in ascending id order, so reaching index n takes a walk of n
     * steps; an out-of-range n gives null.
     */
    @Override
    public SolverVariable getVariable(int n) {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            if (counter == n) {
                return cache.variables[variableIds[current]];
            }
            current = nextIndices[current];
            counter++;
        }
        return null;
    }

    @Override
    public final float getValue(SolverVariable solverVariable){
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            if (variableIds[current] == solverVariable.id) {
                return values[current];
            }
            current = nextIndices[current];
            counter++;
        }
        return 0.0f;
    }

    @Override
    public void negate() {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            values[current] = values[current] * -1.0f;
            current = nextIndices[current];
            counter++;
        }
    }

    /**
     * Uses the same walk as getVariable; an out-of-range n gives 0.
     */
    @Override
    public float getValueAt(int n) {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            if (counter == n) {
                return values[current];
            }
            current = nextIndices[current];
            counter++;
        }
        return 0.0f;
    }

    @Override
    public boolean contains(SolverVariable solverVariable) {
        if (head == -1) {
            return false;
        }
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            if (variableIds[current] == solverVariable.id) {
                return true;
            }
            current = nextIndices[current];
            counter++;
        }
        return false;
    }

    @Override
    public void divide(float f) {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            values[current] = values[current] / f;
            current = nextIndices[current];
            counter++;
        }
    }

    /**
     * Accumulates rather than overwrites. A change smaller than EPSILON is dropped, so adding
     * 0.0005 does nothing. A sum inside ±EPSILON is snapped to zero and unlinked: 0.5 plus -0.4995
     * leaves 0.0005, so the entry goes, usageCount falls, and owner's membership is dropped only
     * when z is true. A new variable is placed the same way as in add.
     */
    @Override
    public void addValue(SolverVariable solverVariable, float f, boolean z) {
        float accuracy = EPSILON;
        if (f > -accuracy && f < accuracy) {
            return;
        }
        if (head == -1) {
            head = 0;
            values[head] = f;
            variableIds[head] = solverVariable.id;
            nextIndices[head] = -1;
            solverVariable.usageCount++;
            solverVariable.addToRow(owner);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }
        int current = head;
        int counter = 0;
        int previous = -1;
        while (current != -1 && counter < size) {
            if (variableIds[current] == solverVariable.id) {
                float newValue = values[current] + f;
                accuracy = EPSILON;
                if (newValue > -accuracy && newValue < accuracy) {
                    newValue = 0.0f;
                }
                values[current] = newValue;
                if (newValue == 0.0f) {
                    if (current == head) {
                        head = nextIndices[current];
                    } else {
                        nextIndices[previous] = nextIndices[current];
                    }
                    if (z) {
                        solverVariable.removeFromRow(owner);
                    }
                    if (full) {
                        tail = current;
                    }
                    solverVariable.usageCount--;
                    size--;
                }
                return;
            }
            if (variableIds[current] < solverVariable.id) {
                previous = current;
            }
            current = nextIndices[current];
            counter++;
        }
        int idIndex = tail + 1;
        if (full) {
            if (variableIds[tail] != -1) {
                idIndex = variableIds.length;
            } else {
                idIndex = tail;
            }
        }
        if (idIndex >= variableIds.length) {
            if (size < variableIds.length) {
                for (int i = 0;i < variableIds.length;i++) {
                    if (variableIds[i] == -1) {
                        idIndex = i;
                        break;
                    }
                }
            }
        }
        if (idIndex >= variableIds.length) {
            idIndex = variableIds.length;
            capacity *= 2;
            full = false;
            tail = idIndex - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }
        variableIds[idIndex] = solverVariable.id;
        values[idIndex] = f;
        if (previous != -1) {
            nextIndices[idIndex] = nextIndices[previous];
            nextIndices[previous] = idIndex;
        } else {
            nextIndices[idIndex] = head;
            head = idIndex;
        }
        solverVariable.usageCount++;
        solverVariable.addToRow(owner);
        size++;
        if (!full) {
            tail++;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    /**
     * Builds one " -> value : variable" segment per entry, in id order.
     */
    @Override
    public String toString() {
        String result = "";
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            result += " -> ";
            result += values[current] + " : ";
            result += cache.variables[variableIds[current]];
            current = nextIndices[current];
            counter++;
        }
        return result;
    }
}
