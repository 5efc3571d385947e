package com.raldavel.nms.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the model sets shipped as resources in sets/ and hands out copies of them, so that notes
 * added by one caller never reach another. A set's name is its file name.
 */
public class ModelFactory
{
    /** The model set files in sets/, in the order they are listed and searched. */
    private static final String[] SET_FILES = {"reaching.xml", "spasticity_catch_angle.xml"};

    /** The loaded root sets; only copies leave this class. */
    private static final List<ModelSet> m_lstSets = new ArrayList<>();

    static
    {
        for (String file : SET_FILES)
        {
            try (InputStream in = ModelFactory.class.getResourceAsStream("sets/" + file))
            {
                m_lstSets.add(new ModelSet(in, file));
            }
            catch (Exception ex)
            {
                ModelLog.get().error("Failed to load model set " + file, ex);
            }
        }
    }

    /**
     * Lists copies of the sets for the exam's task, whatever their protocols.
     *
     * @param exam The exam; its task config name picks the sets.
     * @param interlimb True for the interlimb sets, false for the others.
     * @param athlete True for the athlete sets, false for the others.
     * @return The matching sets, possibly none.
     */
    public static List<ModelSet> listModelSets(ExamInfo exam, boolean interlimb, boolean athlete)
    {
        return listModelSets(exam, null, interlimb, athlete);
    }

    /**
     * Lists copies of the sets for the exam's task that accept the protocol.
     *
     * @param protocol The protocol, with or without ".dtp"; null accepts every protocol.
     */
    public static List<ModelSet> listModelSets(ExamInfo exam, String protocol, boolean interlimb, boolean athlete)
    {
        List<ModelSet> ret = new ArrayList<>();
        for (ModelSet set : m_lstSets)
        {
            if (exam.m_KSTType.equals(set.getKSTType()) && set.isInterlimb() == interlimb && set.isAthlete() == athlete
                    && (protocol == null || set.acceptsProtocol(protocol)))
                ret.add(set.copy());
        }
        return ret;
    }

    /**
     * Gets the set for the exam's task and protocol. Never null: a custom task, or an exam with no
     * such set, gets the NA set; an exam on a robot that the set has no data for gets a copy whose
     * parameters are NA, with a note.
     */
    public static ModelSet getModelSet(ExamInfo exam, boolean interlimb, boolean athlete)
    {
        List<ModelSet> sets = exam.isCustomStandard() ? new ArrayList<>()
                : listModelSets(exam, exam.getProtocol(), interlimb, athlete);
        if (sets.isEmpty())
            return new ModelSet(exam.m_KSTType);

        ModelSet set = sets.get(0);
        if (!set.isValidForRobot(exam))
        {
            set.setParamsToNA();
            set.addNote("notes.robot");
        }
        return set;
    }

    /**
     * Gets a copy of the set with this name, or null if there is none.
     */
    public static ModelSet getModelSet(String setName)
    {
        for (ModelSet set : m_lstSets)
        {
            if (set.getName().equals(setName))
                return set.copy();
        }
        return null;
    }
}
