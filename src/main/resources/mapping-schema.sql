-- The mapping database (PostgreSQL): each algorithm instance's values, the inputs mapped to them,
-- and the metadata that tells which key the values were stored under.
CREATE TABLE IF NOT EXISTS mappings (
    algorithm_cd TEXT NOT NULL,
    input TEXT,
    output TEXT NOT NULL
);
CREATE UNIQUE INDEX IF NOT EXISTS mappings_output ON mappings (algorithm_cd, output);
CREATE UNIQUE INDEX IF NOT EXISTS mappings_input ON mappings (algorithm_cd, input);

CREATE TABLE IF NOT EXISTS mapping_algorithm_metadata (
    algorithm_cd TEXT PRIMARY KEY,
    version TEXT NOT NULL,
    sentinel TEXT NOT NULL
);

-- The output already mapped to the input, else one free value of the instance claimed for it,
-- else NULL when none is left.
CREATE OR REPLACE FUNCTION get_mapping(p_algorithm_cd TEXT, p_input TEXT) RETURNS TEXT AS $$
DECLARE
    result TEXT;
BEGIN
    SELECT output INTO result FROM mappings WHERE algorithm_cd = p_algorithm_cd AND input = p_input;
    IF FOUND THEN
        RETURN result;
    END IF;
    UPDATE mappings SET input = p_input
     WHERE ctid = (SELECT ctid FROM mappings WHERE algorithm_cd = p_algorithm_cd AND input IS NULL LIMIT 1 FOR UPDATE)
     RETURNING output INTO result;
    RETURN result;
END;
$$ LANGUAGE plpgsql;
