/*
 * Supplies the three task priorities to a spinner, taking the id and title of each from the
 * backend given to the constructor. For example, Medium gives id 5 and title "Medium" for CEO, but
 * id 2 and title "Normal" for SB360.
 */
package com.bradetia.sb.ui.fragment.task;

import android.view.LayoutInflater;

import com.bradetia.sb.ui.fragment.SBSpinnerAdapter;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskPriorityAdapter extends SBSpinnerAdapter {


    private StateFragment.Backend _backend =  StateFragment.Backend.CEO;
    public TaskPriorityAdapter(LayoutInflater inf, StateFragment.Backend backend) {
        super(inf);
        _backend = backend;
        // The spinner lists the priorities in declaration order: Low, Medium, High.
        List<Prioroty> priorities = Arrays.asList(Prioroty.values());
        setData(priorities);
    }

    public enum Prioroty{
        Low(0, "Low", 1, "Low"),
        Medium(5, "Medium", 2, "Normal"),
        High(10, "High", 3, "High");

        /**
         * Only CEO and SB360 have entries, so getId needs one of those two backends, because the
         * Integer it looks up is unboxed.
         */
        private Map<StateFragment.Backend, Integer> _backendToIdMap = new HashMap<StateFragment.Backend, Integer>();
        private Map<StateFragment.Backend, String> _backendToTitleMap = new HashMap<StateFragment.Backend, String>();

        Prioroty(int ceoId, String ceoTitle, int sb360Id, String sb360Title) {
            _backendToIdMap.put(StateFragment.Backend.CEO, ceoId);
            _backendToIdMap.put(StateFragment.Backend.SB360, sb360Id);

            _backendToTitleMap.put(StateFragment.Backend.CEO, ceoTitle);
            _backendToTitleMap.put(StateFragment.Backend.SB360, sb360Title);
        }

        public int getId(StateFragment.Backend backend) {
            return _backendToIdMap.get(backend);
        }

        public String toString(StateFragment.Backend backend) {
            return _backendToTitleMap.get(backend);
        }
    }

    @Override
    public long getIdForItem(Object item) {
        return ((Prioroty) item).getId(_backend);

    }

    @Override
    public String getTitleForItem(Object item) {
        return ((Prioroty) item).toString(_backend);
    }
}
