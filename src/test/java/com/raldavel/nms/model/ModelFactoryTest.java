/*
 * Describes a 50-year-old subject with ExamInfo and asks ModelFactory for normative ModelSets,
 * checking which task, protocol, robot and flag combinations get a real set and which get the NA
 * set with a note. assertNASetWithNote requires the note id in the raw notes, while the CSV notes
 * hold the text looked up for it rather than the id itself. One test also checks that handing out
 * an NA copy for one robot leaves the set returned for another robot intact.
 */
package com.raldavel.nms.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ModelFactoryTest
{
    /** A right-handed man of 50 tested on his right arm; the robot is left to the caller. */
    private static ExamInfo exam(String task, String protocol)
    {
        // Setters chain on the returned ExamInfo; each test adds the robot setter it needs.
        return new ExamInfo(task, protocol, 50.0).setMale().setDomArmRight().setRightArmExam().setIsCustomTask(false);
    }

    private static void assertNASetWithNote(ModelSet set, String noteId)
    {
        assertTrue(set.isNASet());
        assertTrue(set.getRawNotes().contains(noteId));
        String notes = set.getCSVNotes();
        // The CSV text must be non-empty and must not contain the raw id.
        assertFalse(notes.isEmpty() || notes.contains(noteId), "note text comes from notes.properties: " + notes);
    }

    @Test
    void reachingSetGivesRangesOfItsDistribution()
    {
        ExamInfo exam = exam("reaching", "reaching 4 targets").setExoClassic();
        ModelSet set = ModelFactory.getModelSet(exam, false, false);
        assertEquals("reaching.xml", set.getName());
        assertFalse(set.isNASet());

        // Reaction time: mean 0.25 s + 0.001 s per year of age, standard deviation 0.04 s.
        ParameterModel rt = set.getModel("Reaction time (s)");
        double[] range = rt.getP5P95(exam);
        // Mean 0.25 + 0.001 × 50 = 0.30 s; 1.6449 is the standard normal 95th percentile, giving
        // 0.2342 to 0.3658 s.
        assertEquals(0.30 - 1.6449 * 0.04, range[0], 1e-9);
        assertEquals(0.30 + 1.6449 * 0.04, range[1], 1e-9);
        assertEquals("", set.getCSVNotes());
        // A protocol with the .DTP suffix still gets the real set.
        assertFalse(ModelFactory.getModelSet(exam("reaching", "reaching 4 targets.DTP").setExoClassic(), false, false).isNASet());
    }

    @Test
    void taskWithoutSetGetsTheNASet()
    {
        assertNASetWithNote(ModelFactory.getModelSet(exam("trailmaking", "trail_a").setExoClassic(), false, false), "notes.protocol");
        // A protocol the set does not list, an interlimb request and a custom task get it too.
        assertNASetWithNote(ModelFactory.getModelSet(exam("reaching", "reaching 6 targets").setExoClassic(), false, false), "notes.protocol");
        assertNASetWithNote(ModelFactory.getModelSet(exam("reaching", "reaching 4 targets").setExoClassic(), true, false), "notes.protocol");
        assertNASetWithNote(ModelFactory.getModelSet(exam("reaching", "reaching 4 targets").setExoClassic().setIsCustomTask(true), false, false), "notes.protocol");
    }

    @Test
    void robotWithoutDataGetsAnNACopyAndLeavesTheSharedSetAlone()
    {
        // The standing robot gets a copy of reaching.xml marked NA, whose models have no z-score.
        ModelSet standing = ModelFactory.getModelSet(exam("reaching", "reaching 4 targets_ep").setEPStand(), false, false);
        assertEquals("reaching.xml", standing.getName());
        assertNASetWithNote(standing, "notes.robot");
        assertFalse(standing.getModel("Reaction time (s)").hasZScore());

        // Asked after the standing request, the seated set still has z-scores and no notes, so the
        // NA copy did not change the shared set.
        ModelSet seated = ModelFactory.getModelSet(exam("reaching", "reaching 4 targets_ep").setEPSitting(), false, false);
        assertFalse(seated.isNASet());
        assertTrue(seated.getModel("Reaction time (s)").hasZScore());
        assertEquals("", seated.getCSVNotes());
    }

    @Test
    void catchAngleSetIsListedForSpasticityButIsNotItsNormativeSet()
    {
        ExamInfo exam = exam("spasticity", "five speeds, three repeats").setExoUTS();
        List<ModelSet> sets = ModelFactory.listModelSets(exam, false, false);
        assertEquals(1, sets.size());
        ModelSet catchAngles = sets.get(0);
        assertTrue(catchAngles.getName().contains("catch_angle"));
        // The 99th percentile threshold that SpasticityAnalysis asks for: 0.25 + 0.001 * 50 + 2.326 * 0.1.
        assertEquals(0.5326, catchAngles.getModel("0.6s-Flex max deviation (rad/s)").getRawScore(exam, 2.326), 1e-9);

        // Filtering the list by this protocol returns nothing, and the normative lookup falls back
        // to the NA set.
        assertTrue(ModelFactory.listModelSets(exam, "five speeds, three repeats", false, false).isEmpty());
        assertTrue(ModelFactory.getModelSet(exam, false, false).isNASet());
    }
}
